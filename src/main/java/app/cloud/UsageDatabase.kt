package app.cloud

import com.altatix.client.request.cloud.usage.CloudUsageRowsRequest
import com.altatix.client.response.cloud.usage.CloudUsageColumnResponse
import com.altatix.client.response.cloud.usage.CloudUsageTableResponse
import com.altatix.cloud.usage.UsageRows
import com.altatix.cloud.usage.UsageTableInfo
import org.sqlite.SQLiteConfig
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.sql.SQLException

/**
 * The connection's pulled cache, read read-only.
 *
 * Opens the pulled SQLite file read-only and reads it back as a grid: it lists the tables and views the registry
 * knows, pages through one of them, or runs a SELECT. [runQuery] rejects anything that is not a read before it
 * reaches the engine.
 *
 * @property dbPath the connection's pulled database file.
 */
class UsageDatabase(private val dbPath: Path) {

    /**
     * Runs one SELECT or WITH … SELECT and returns a page of the rows it produced.
     *
     * @param sql the query; trailing semicolons and surrounding whitespace are trimmed.
     * @param page the zero-based page to return.
     * @return the page, the counted total, and whether the count was cut at the cap.
     * @throws UsageQueryException before anything reaches SQLite when the statement is not a read or the page is
     * negative, or when the engine refuses it; the message is shown to the user as-is.
     */
    fun runQuery(sql: String, page: Int): UsageRows {
        // Whitespace is trimmed on both sides of the semicolon strip, so "SELECT 1 ;\n" becomes
        // "SELECT 1". The cleaned text, not the raw one, is what runs.
        val clean = sql.trim().trimEnd(';').trim()
        // The keyword is the first word of the first non-blank line that does not start with "--".
        // The word ends at the first space only, so a tab or "(" straight after the keyword keeps
        // it attached and the statement is refused.
        val first = clean
            .lineSequence()
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() && !it.startsWith("--") }
            ?.substringBefore(' ')
            ?.uppercase()
        // An empty statement, or one made only of "--" lines, leaves first null and is refused
        // here too.
        if (first != "SELECT" && first != "WITH") {
            throw UsageQueryException(
                "Only a SELECT (or WITH … SELECT) runs here: the pulled data is read, never changed."
            )
        }
        // The statement kind is checked first, so a non-read with a negative page reports the
        // kind.
        if (page < 0) throw UsageQueryException("A page is 0 or more.")
        return withConnection { it.runSelect(clean, page) }
    }

    /**
     * Every registered table or view that exists in the pulled database, with its columns; the row count is read
     * only for tables, never for views.
     */
    fun listTables(): List<CloudUsageTableResponse> = withConnection { it.loadTables() }

    /**
     * One page of a single table, optionally narrowed to the rows whose column contains a value and ordered by a
     * column. The order and filter columns are checked against the table's own columns before they are placed into
     * the statement; the value is bound as a parameter; and the table must be one the [UsageTables] registry names.
     *
     * @throws UsageQueryException when the table is not in the registry, the page is below zero, a column is not
     * one the table has, or SQLite refuses the statement. The message is shown to the user as-is.
     */
    fun readRows(request: CloudUsageRowsRequest): UsageRows {
        val table = UsageTables.findTable(request.table)
            ?: throw UsageQueryException("There is no table ${request.table} in the pulled data.")
        if (request.page < 0) throw UsageQueryException("A page is 0 or more.")
        return withConnection { it.browseTable(request, table) }
    }

    /**
     * Opens the pulled database read-only and hands the connection to [block].
     *
     * @throws UsageQueryException when SQLite refuses to open the file or to run a statement
     */
    private fun <T> withConnection(block: (java.sql.Connection) -> T): T {
        val config = SQLiteConfig()
        config.setReadOnly(true)
        try {
            // The return inside use leaves withConnection with the block's result, and the
            // connection is closed on that path as well as on a throw. The read-only flag makes
            // SQLite itself refuse writes that the keyword check lets through.
            DriverManager.getConnection("jdbc:sqlite:${dbPath.toAbsolutePath()}", config.toProperties()).use { connection -> return block(connection) }
        } catch (e: SQLException) {
            // A failure to open the file and a refused statement both surface here with the
            // driver's own message.
            throw UsageQueryException(e.message ?: "SQLite refused the statement.")
        }
    }

    private fun Connection.loadTables(): List<CloudUsageTableResponse> {
        val existing = createStatement()
            .use { statement ->
                statement.executeQuery("SELECT name, type FROM sqlite_master WHERE type IN ('table', 'view')").use { rs ->
                    val found = mutableMapOf<String, String>()
                    while (rs.next()) {
                        found[rs.getString(1)] = rs.getString(2)
                    }
                    found
                }
            }
        // The listing keeps registry order and drops entries the file does not contain.
        return UsageTables.tables.mapNotNull { info ->
            val type = existing[info.name] ?: return@mapNotNull null
            val columns = createStatement().use { statement ->
                statement.executeQuery("PRAGMA table_info(${info.name.quoted()})").use { rs ->
                    buildList {
                        while (rs.next()) {
                            // A view column with no declared type can report a null type, which is
                            // listed as "".
                            add(CloudUsageColumnResponse(rs.getString("name"), rs.getString("type").orEmpty()))
                        }
                    }
                }
            }
            // Views get no count, since counting one would run its whole query.
            val rows = if (type != "table") {
                null
            } else {
                createStatement().use { statement ->
                    statement.executeQuery("SELECT count(*) FROM ${info.name.quoted()}").use { rs ->
                        rs.next()
                        // count(*) always yields exactly one row.
                        rs.getLong(1)
                    }
                }
            }
            CloudUsageTableResponse(
                name = info.name,
                type = type,
                group = info.group,
                about = info.about,
                columns = columns,
                rows = rows
            )
        }
    }

    private fun Connection.runSelect(sql: String, page: Int): UsageRows = createStatement().use { it.executeQuery(sql).collect(page) }

    private fun Connection.browseTable(request: CloudUsageRowsRequest, table: UsageTableInfo): UsageRows {
        // The table's own columns: the order and filter columns come from the client and are checked against these
        // before they are placed into the statement.
        val columns = createStatement().use { statement ->
            statement.executeQuery("PRAGMA table_info(${table.name.quoted()})").use { rs ->
                buildList {
                    while (rs.next()) add(rs.getString("name"))
                }
            }
        }
        val order = request.order?.also { order ->
            if (order !in columns) throw UsageQueryException("${table.name} has no column $order.")
        }
        // A filter column counts only when there is a value to look for.
        val column = request.column?.takeUnless { request.value.isNullOrBlank() }?.also { column ->
            if (column !in columns) throw UsageQueryException("${table.name} has no column $column.")
        }
        val sql = buildString {
            append("SELECT * FROM ").append(table.name.quoted())
            if (column != null) {
                // This is a case-insensitive substring match. The CAST lets numeric columns match
                // their text form, and a NULL cell yields NULL, so its row is left out.
                append(" WHERE instr(lower(CAST(").append(column.quoted()).append(" AS TEXT)), lower(?)) > 0")
            }
            if (order != null) {
                append(" ORDER BY ").append(order.quoted()).append(if (request.desc) " DESC" else " ASC")
                // Nulls sort last in both directions.
                append(" NULLS LAST")
            }
        }
        return prepareStatement(sql).use { statement ->
            if (column != null) statement.setString(1, request.value!!.trim())
            statement.executeQuery().collect(request.page)
        }
    }

    /**
     * Drains a result set into a page and counts its rows up to [MAX_ROWS]; one more row past the cap marks the
     * count as cut.
     */
    private fun ResultSet.collect(page: Int): UsageRows = use { rs ->
        val metadata = rs.metaData
        // Labels are used rather than names, so aliases in a query show as written.
        val columns = (1..metadata.columnCount).map { metadata.getColumnLabel(it) }
        val rows = mutableListOf<List<String?>>()
        var total = 0
        // The cap is tested before next(), so no row past it is consumed in the loop. Only page's
        // rows are kept: page 2 holds rows 200 to 299, and a page past the end comes back empty.
        while (total < MAX_ROWS && rs.next()) {
            if (total / PAGE_SIZE == page) {
                rows.add(columns.indices.map { rs.getString(it + 1) })
            }
            total++
        }
        // One extra row is probed only at the cap. Exactly 100000 rows is a full, uncut count.
        val truncated = total == MAX_ROWS && rs.next()
        UsageRows(columns = columns, rows = rows, page = page, total = total, more = truncated)
    }

    /**
     * Embedded quotes are doubled: my"t becomes "my""t".
     */
    private fun String.quoted(): String = "\"${replace("\"", "\"\"")}\""

    companion object {
        /** Rows per page. */
        private const val PAGE_SIZE = 100

        /** The most rows one statement is read and counted for. */
        private const val MAX_ROWS = 100000
    }
}
