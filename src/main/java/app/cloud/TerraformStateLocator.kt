package app.cloud

import com.altatix.client.Json
import com.altatix.cloud.terraform.StateBackend
import com.altatix.cloud.terraform.StateLocation
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name
import kotlin.io.path.readText

/**
 * Finds where a Terraform root keeps its state.
 *
 * What `terraform init` last resolved is recorded in
 * `.terraform/terraform.tfstate`, but on a machine that has never run init
 * there is no such file, and then the `backend` block is parsed out of the
 * configuration instead.
 *
 * Neither is authoritative about one thing: an `s3` backend's bucket and key
 * can be left out of the configuration entirely, supplied at init time with
 * `-backend-config` or a `backend.hcl` file. When that happens the backend
 * block names the backend and nothing more, and the location has to be
 * assembled from those files too.
 */
object TerraformStateLocator {
    /**
     * Work out where this root keeps its state.
     *
     * The `.terraform` folder is preferred: it is what `terraform init`
     * actually resolved, and it names the backend even when the configuration
     * leaves the bucket to be supplied at init time. Only when there is no
     * initialised backend to read (a root that has never been initialised)
     * does this fall back to parsing the `backend` block.
     */
    fun locate(root: Path): StateLocation {
        // The selected workspace is recorded in `.terraform/environment`; without it the workspace is `default`
        val environment = root.resolve(".terraform/environment")
        // A missing or blank environment file both mean the default workspace, so stray whitespace
        // or an empty file never yields a workspace named "".
        val workspace = environment.takeIf { Files.isRegularFile(it) }
            ?.readText()?.trim()?.takeIf { it.isNotEmpty() } ?: "default"
        // The recorded init wins outright; the backend block and backend files are not read at all
        // when it is present.
        readInitBackend(root)?.let { (type, config) ->
            return StateLocation(
                backend = createBackend(root, type, config, workspace),
                workspace = workspace,
                foundIn = ".terraform/terraform.tfstate (from terraform init)",
            )
        }

        val block = findBackendBlock(root)
        if (block != null) {
            val (type, defined, file) = block
            val contributions = readBackendFiles(root)
            // Backend file values override the block's own, and files are applied in name order,
            // so on a duplicate key the last file wins.
            val config = defined + contributions.flatMap { it.second.entries }.associate { it.key to it.value }
            // For example "main.tf + backend.hcl".
            val described = (listOf(file) + contributions.map { it.first }).joinToString(" + ")
            return StateLocation(
                backend = createBackend(root, type, config, workspace),
                workspace = workspace,
                foundIn = described,
            )
        }
        // Terraform's default when no backend is declared: the local state file in the root.
        return StateLocation(
            backend = createBackend(root, "local", emptyMap(), workspace),
            workspace = workspace,
            foundIn = "no backend block: the local state file",
        )
    }

    /** Translate a backend type and its config into a fetcher for that store */
    fun createBackend(
        root: Path,
        type: String,
        config: Map<String, String>,
        workspace: String,
    ): StateBackend = when (type) {
        // A `local` backend, or none configured at all: the state is just a
        // file in the root
        "local" -> {
            // A relative path is taken from the root.
            val base = config["path"]?.let { root.resolve(it) } ?: root.resolve("terraform.tfstate")
            // On a non-default workspace the state lives in a subfolder
            val file = if (workspace == "default") base else {
                // Only the file name of `path` is kept here. For example workspace "dev" with no
                // settings gives terraform.tfstate.d/dev/terraform.tfstate.
                root.resolve(config["workspace_dir"] ?: "terraform.tfstate.d")
                    .resolve(workspace).resolve(base.name)
            }
            StateBackend.Local(file)
        }
        "s3" -> {
            val bucket = config["bucket"]
            val key = config["key"]
            if (bucket != null && key != null) {
                // The default workspace keeps the key as written; others go
                // under the workspace prefix (env: by default)
                val objectKey = if (workspace == "default") key
                    else "${config["workspace_key_prefix"] ?: "env:"}/$workspace/$key"
                // For example key "app/state" in workspace "dev" with no prefix set gives
                // "env:/dev/app/state". Region and profile stay null when not set.
                StateBackend.S3(bucket, objectKey, config["region"], config["profile"])
            } else {
                // The bucket or key is not in the files: it is something
                // `terraform init -backend-config` was given at run time, and
                // inventing a value for it is worthless
                val missing = if (bucket == null) "bucket" else "key"
                StateBackend.Elsewhere(
                    kind = "s3",
                    why = "The s3 backend's $missing is not in the files: it is given at " +
                        "terraform init. Run terraform init here once, or add it to a backend.hcl.",
                )
            }
        }
        else -> StateBackend.Elsewhere(
            kind = type,
            why = "This root keeps its state in a $type backend; reading it is built for S3 " +
                "and local files.",
        )
    }

    /**
     * The backend `terraform init` recorded, read from `.terraform/terraform.tfstate`.
     * That init captured every setting that was supplied by whatever means, so it
     * is the complete picture, returned as the backend type and its plain string
     * settings.
     *
     * Reads the recorded value structurally and keeps only its settings that are
     * plain values; nested values are left out.
     */
    private fun readInitBackend(root: Path): Pair<String, Map<String, String>>? {
        val stateFile = root.resolve(".terraform/terraform.tfstate")
        if (!Files.isRegularFile(stateFile)) return null
        // Unreadable or malformed JSON returns null, so the caller falls back to parsing the
        // configuration.
        val backend = runCatching { Json.mapper.readTree(stateFile.readText()).path("backend") }
            .getOrNull() ?: return null
        // A missing type reads as "", which is treated as no recorded backend.
        val type = backend.path("type").asString("")
        if (type.isEmpty()) return null
        // Numbers and booleans become their text form; JSON nulls, objects and arrays are dropped.
        val config = backend.path("config").properties().mapNotNull { (key, value) ->
            if (value.isValueNode && !value.isNull) key to value.asString() else null
        }.toMap()
        return type to config
    }

    /**
     * The first `backend "<type>" {...}` block in the terraform files, with the
     * body of its braces taken by counting depth rather than by a regex, so a
     * nested block cannot end it early. Returns the type (s3, gcs, ...), its
     * assignments and the file that held it.
     */
    private fun findBackendBlock(root: Path): Triple<String, Map<String, String>, String>? {
        // Sorted so the block found first is the same on every run, whatever order the directory
        // lists in.
        val files = Files.list(root).use { listing ->
            listing.filter { it.isTerraformFile() }.sorted().toList()
        }
        for (file in files) {
            val text = runCatching { file.readText() }.getOrNull() ?: continue
            val match = BACKEND_BLOCK_PATTERN.find(text) ?: continue
            var depth = 0
            // The pattern ends at the opening brace, so this finds that brace. Depth counting
            // starts there.
            val open = text.indexOf('{', match.range.first)
            var close = open
            // With unbalanced braces the loop runs to the end of the text and the body is
            // everything after the opening brace.
            while (close < text.length) {
                when (text[close]) {
                    '{' -> depth += 1
                    '}' -> { depth -= 1; if (depth == 0) break }
                }
                close += 1
            }
            val type = match.groupValues[1]
            // Guards the substring when the loop ran off the end without closing.
            val body = text.substring(open + 1, close.coerceAtMost(text.length))
            return Triple(type, parseAssignments(body), file.name)
        }
        return null
    }

    /** The settings kept in `backend.hcl` and `*.tfbackend` files, the usual home for what the backend block lacks */
    private fun readBackendFiles(root: Path): List<Pair<String, Map<String, String>>> {
        Files.list(root).use { files ->
            return files.filter { it.isBackendFile() }.sorted().toList().map { file ->
                val text = runCatching { file.readText() }.getOrDefault("")
                file.name to parseAssignments(text)
            }
        }
    }

    /**
     * The plain assignments in a block body. Arrays and maps are left out
     * rather than half-parsed.
     */
    fun parseAssignments(text: String): Map<String, String> {
        val values = LinkedHashMap<String, String>()
        text.lineSequence().forEach { line ->
            val bare = stripComment(line)
            // Only lines that are a whole assignment match. Lines opening or closing a nested
            // block, and array or map values, are skipped.
            val match = ASSIGNMENT_PATTERN.matchEntire(bare) ?: return@forEach
            // A quoted value comes from group 2 and a bare one from group 3, for example `bucket =
            // "b"` gives "b" and `encrypt = true` gives "true".
            values[match.groupValues[1]] = match.groupValues[2].ifEmpty { match.groupValues[3] }
        }
        return values
    }

    private fun Path.isTerraformFile(): Boolean =
        Files.isRegularFile(this) && name.endsWith(".tf")

    private fun Path.isBackendFile(): Boolean =
        Files.isRegularFile(this) && (name == "backend.hcl" || name.endsWith(".tfbackend"))

    /**
     * Both `#` and `//` comment styles are cut before matching, outside quoted values only, so
     * `endpoint = "https://…"` keeps its value.
     */
    private fun stripComment(line: String): String {
        var quoted = false
        line.forEachIndexed { i, c ->
            if (c == '"') quoted = !quoted
            else if (!quoted && (c == '#' || (c == '/' && line.getOrNull(i + 1) == '/'))) return line.substring(0, i).trim()
        }
        return line.trim()
    }

    private val BACKEND_BLOCK_PATTERN = Regex("""backend\s+"([a-z0-9_]+)"\s*\{""")

    /**
     * Bare values are limited to letters, digits, `_`, `.` and `-`. A line with any other unquoted
     * value is ignored.
     */
    private val ASSIGNMENT_PATTERN = Regex("""([A-Za-z0-9_]+)\s*=\s*(?:"([^"]*)"|([A-Za-z0-9_.\-]+))""")

}
