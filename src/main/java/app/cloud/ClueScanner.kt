package app.cloud

import com.altatix.client.response.cloud.CloudClueResponse
import java.nio.file.Files
import java.nio.file.Path

/**
 * Walks a checkout and turns infrastructure-as-code / CI / dotfile contents into
 * [CloudClueResponse]s by delegating to [clueProviders].
 *
 * By default every registered provider that offers clues is used.
 * Paths are reported relative to [root].
 */
object ClueScanner {

    /** Directories we never descend into. */
    private val EXCLUDED_DIRS = setOf(
        ".git", "node_modules", ".terraform", "build", "dist", "target", ".gradle",
        ".idea", "vendor", ".venv", "venv", "__pycache__", ".next", ".turbo", "out",
        "coverage",
    )

    internal fun getExcludedDirs(): Set<String> = EXCLUDED_DIRS

    /** Lines like `export FOO_BUCKET_NAME=x` in .env/.envrc; group 2 is the raw value remainder. */
    private val ENV_ASSIGNMENT = Regex("""^\s*(?:export\s+)?([A-Z][A-Z0-9_]*)\s*=\s*(.*)$""")

    fun scan(
        root: Path,
        clueProviders: List<CloudClueProvider> = ProviderRegistry.providerFacts
            .mapNotNull { it.clues },
    ): List<CloudClueResponse> {
        val raw = mutableListOf<CloudClueResponse>()
        for (file in listCandidateFiles(root)) {
            val content = runCatching { Files.readString(file) }.getOrNull() ?: continue
            val rel = root.relativize(file).toString().replace('\\', '/')
            val name = file.fileName.toString()
            when {
                name.endsWith(".tf") -> scanTerraform(rel, content, clueProviders, raw)
                name == ".envrc" || name == ".env" || name.startsWith(".env.") ->
                    scanEnvFile(rel, content, clueProviders, raw)
                rel.startsWith(".github/workflows/") || name == ".gitlab-ci.yml" ||
                        name == "bitbucket-pipelines.yml" ->
                    scanCiFile(rel, content, clueProviders, raw)
                name == "samconfig.toml" || name == "serverless.yml" || name == "serverless.yaml" ->
                    scanServerlessFile(rel, content, clueProviders, raw)
            }
        }
        // Drop duplicate clues (same provider, kind, summary and file).
        return raw.distinctBy { Triple(it.provider, it.kind, it.summary) to it.file }
    }

    private fun scanTerraform(
        rel: String, content: String, providers: List<CloudClueProvider>,
        out: MutableList<CloudClueResponse>,
    ) {
        val tf = TerraformFile.parse(content)
        for (block in tf.blocks) {
            for (p in providers) out += p.cluesFromBlock(block, rel)
        }
        for ((expr, line) in tf.templateLiterals) {
            for (p in providers) out += p.cluesFromTemplate(expr, rel, line)
        }
    }

    /** `.env`/`.envrc`: flag known secret-name keys, else scan the raw VALUE as a resource name. */
    private fun scanEnvFile(
        rel: String, content: String, providers: List<CloudClueProvider>,
        out: MutableList<CloudClueResponse>,
    ) {
        for ((idx, line) in content.lines().withIndex()) {
            val m = ENV_ASSIGNMENT.find(line) ?: continue
            val key = m.groupValues[1]
            val lineNo = idx + 1
            val secretOwner = providers.firstOrNull { key in it.secretEnvNames() }
            if (secretOwner != null) {
                out += CloudClueResponse(secretOwner.provider, "secret-name", "$key is set here", rel, lineNo)
            } else {
                // Not a secret name — the VALUE may be a resource name (e.g. FOO_BUCKET_NAME="x").
                // Skip values that are clearly interpolated references.
                val value = m.groupValues[2].trim().trim('"', '\'')
                if (value.isEmpty() || '$' in value) continue
                for (p in providers) out += p.cluesFromEnv(key, value, rel, lineNo)
            }
        }
    }

    /** CI pipelines: scan per line, skipping lines with `${{ }}` interpolation. */
    private fun scanCiFile(
        rel: String, content: String, providers: List<CloudClueProvider>,
        out: MutableList<CloudClueResponse>,
    ) {
        for ((idx, line) in content.lines().withIndex()) {
            if ("\${{" in line) continue
            for (p in providers) out += p.cluesFromCiLine(line, rel, idx + 1)
        }
    }

    /** SAM/Serverless: scan per line, skipping lines with `$` references. */
    private fun scanServerlessFile(
        rel: String, content: String, providers: List<CloudClueProvider>,
        out: MutableList<CloudClueResponse>,
    ) {
        for ((idx, line) in content.lines().withIndex()) {
            if ('$' in line) continue
            for (p in providers) out += p.cluesFromServerlessLine(line, rel, idx + 1)
        }
    }

    private fun listCandidateFiles(root: Path): List<Path> {
        if (!Files.isDirectory(root)) return emptyList()
        val out = mutableListOf<Path>()
        Files.walkFileTree(root, emptySet(), 8, FileCollectVisitor(root, out))
        return out.sorted()
    }

    /**
     * Which files get read, given a '/'-separated relative path. Only the filename, its
     * extension and the `.github/workflows/` prefix are considered.
     */
    internal fun isScannablePath(path: String): Boolean {
        val name = path.substringAfterLast('/')
        return when {
            name.endsWith(".tf") -> true
            name == ".envrc" || name == ".env" || name.startsWith(".env.") -> true
            path.startsWith(".github/workflows/") && (name.endsWith(".yml") || name.endsWith(".yaml")) -> true
            name in setOf(".gitlab-ci.yml", "bitbucket-pipelines.yml",
                "samconfig.toml", "serverless.yml", "serverless.yaml") -> true
            else -> false
        }
    }
}
