package app.cloud

/**
 * Minimal dependency-free INI/TOML subset reader.
 *
 * Supports `[section]` headers, `key = value` lines, and `#`/`;` comments. Values are
 * trimmed but not unquoted. A repeated key in a section keeps its last value.
 */
internal class IniConfig(
    private val sections: Map<String, Map<String, String>>,
) {
    /**
     * A blank stored value reads as null, the same as a missing key.
     */
    fun getValue(section: String, key: String): String? =
        sections[section]?.get(key)?.takeIf { it.isNotBlank() }

    companion object {
        fun parse(text: String): IniConfig {
            val sections = mutableMapOf<String, MutableMap<String, String>>()
            // Keys before any header go into the section named by the empty string.
            var current = ""
            for (raw in text.lineSequence()) {
                val line = raw.trim()
                if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue
                if (line.startsWith("[") && line.endsWith("]")) {
                    current = line.substring(1, line.length - 1).trim()
                    continue
                }
                val eq = line.indexOf('=')
                // Skips lines without '=' and lines with an empty key, such as "=x".
                if (eq <= 0) continue
                val key = line.substring(0, eq).trim()
                val value = line.substring(eq + 1).trim()
                // A section is created only when a key is stored in it.
                sections.getOrPut(current) { mutableMapOf() }[key] = value
            }
            return IniConfig(sections)
        }
    }
}
