/*
 * Starts the program from the command line. It strips --data and its value out of the arguments,
 * picks the data folder, builds a CloudProgram and feeds it commands until input ends; use closes
 * the program afterwards.
 */
package app.cloud

import com.altatix.cloud.CloudEnvironment
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/**
 * The start: `[--data DIR] [FOLDER [COMMAND...]]`. FOLDER is the open folder (the current directory when absent). DIR
 * is the data folder, where cloud.db, cloud-credentials.json, cloud-usage.db and dashboards/ are kept: when absent,
 * the `CLOUD_DATA_DIR` environment variable, else `.cloud-agent` in the home folder. It runs the COMMAND given, then
 * one command per line of standard input ([CloudProgram.run]), printing each answer, and closes at end of input.
 */
fun main(args: Array<String>) {
    val environment = CloudEnvironment()
    val at = args.indexOf("--data")
    // With the arguments a --data d b, at is 1 and rest is a, b; without --data every argument
    // stays.
    val rest = args.filterIndexed { i, _ -> at < 0 || (i != at && i != at + 1) }
    val dataDir =
        args.getOrNull(at + 1)?.takeIf { at >= 0 }
            ?: environment.env["CLOUD_DATA_DIR"]?.takeIf { it.isNotBlank() }
            ?: environment.home.resolve(".cloud-agent").toString()
    CloudProgram(Path.of(rest.firstOrNull() ?: ""), Path.of(dataDir), environment).use { program ->
        runBlocking {
            // A start without extra arguments yields a blank first line, which the blank check
            // below skips.
            val lines = sequenceOf(rest.drop(1).joinToString(" ")) + generateSequence(::readlnOrNull)
            for (line in lines) if (line.isNotBlank()) program.run(line, ::println)
        }
    }
}
