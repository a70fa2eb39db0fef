package app.cloud

import org.jetbrains.exposed.v1.core.Table

/** A pull run and its state. */
object PullTable : Table("pulls") {
    val id = text("id")
    /**
     * The id is a plain text key that the caller must supply, since the table never generates it.
     */
    override val primaryKey = PrimaryKey(id)
    val connectionColumn = text("connection")
    val connectionNameColumn = text("connection_name")
    val providerColumn = text("provider")
    val accountColumn = text("account").nullable()
    val startedAtColumn = long("started_at")
    /**
     * Nullable, so a pull row can be stored before its finish time is set.
     */
    val finishedAtColumn = long("finished_at").nullable()
    val stateColumn = text("state")
    val daysColumn = integer("days")
    val regionsColumn = text("regions")
    val callsColumn = text("calls")
    val notesColumn = text("notes")
}
