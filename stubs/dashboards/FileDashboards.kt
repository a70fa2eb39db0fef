// Stand-in for the host app's Database → Dashboards, the dashboard maker the usage jobs hand their cards to (the
// program always uses it): each dashboard becomes dashboards/<id>.json in the data folder.
package app.cloud

import com.altatix.client.Json
import com.altatix.cloud.usage.UsageCard
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The stand-in for the host's dashboard maker (the app's Database → Dashboards is not in these files): it keeps each
 * dashboard it is handed as a JSON file `<id>.json` in [folder] (its title, the database file and the cards) and
 * answers its id.
 */
class FileDashboards(private val folder: Path) : UsageSummarizer {
    override suspend fun summarizeUsage(title: String, file: String, cards: List<UsageCard>): String {
        val id = UUID.randomUUID().toString()
        val dashboard = mapOf("id" to id, "title" to title, "file" to file, "cards" to cards)
        runInterruptible(Dispatchers.IO) {
            Files.createDirectories(folder)
            Files.writeString(folder.resolve("$id.json"), Json.write(dashboard))
        }
        return id
    }
}
