package app.cloud

/**
 * A tiny YAML emitter for plain string-keyed maps / lists / scalars.
 */
object YamlWriter {

    fun toYaml(value: Any?): String {
        val sb = StringBuilder()
        appendYaml(value, 0, sb)
        // Trailing whitespace is trimmed so the result always ends in exactly one newline; an
        // empty top-level list gives just "\n".
        return sb.toString().trimEnd() + "\n"
    }

    private fun appendYaml(value: Any?, indent: Int, sb: StringBuilder) {
        val pad = " ".repeat(indent)
        when (value) {
            is Map<*, *> -> {
                if (value.isEmpty()) {
                    sb.append(pad).append("{}\n")
                    return
                }
                for ((k, v) in value) {
                    val key = quoteIfNeeded(k.toString())
                    when (v) {
                        is Map<*, *> -> if (v.isEmpty()) {
                            sb.append(pad).append(key).append(": {}\n")
                        } else {
                            sb.append(pad).append(key).append(":\n")
                            appendYaml(v, indent + 2, sb)
                        }
                        is List<*> -> if (v.isEmpty()) {
                            sb.append(pad).append(key).append(": []\n")
                        } else {
                            sb.append(pad).append(key).append(":\n")
                            // Items stay at the key's indent, which YAML accepts for a sequence
                            // under a mapping key.
                            appendYaml(v, indent, sb)
                        }
                        else -> sb.append(pad).append(key).append(": ").append(formatScalar(v, indent)).append('\n')
                    }
                }
            }
            is List<*> -> for (item in value) {
                when (item) {
                    is Map<*, *> -> {
                        if (item.isEmpty()) {
                            sb.append(pad).append("- {}\n")
                        } else {
                            // Emit "first-line" of the map after the dash, then the rest indented.
                            val inner = buildString { appendYaml(item, indent + 2, this) }
                            // Strip the leading indentation we provided plus replace first pad with "- ".
                            val trimmed = inner.removePrefix(" ".repeat(indent + 2))
                            sb.append(pad).append("- ").append(trimmed)
                        }
                    }
                    is List<*> -> {
                        if (item.isEmpty()) {
                            sb.append(pad).append("- []\n")
                        } else {
                            sb.append(pad).append("-\n")
                            appendYaml(item, indent + 2, sb)
                        }
                    }
                    else -> sb.append(pad).append("- ").append(formatScalar(item, indent)).append('\n')
                }
            }
            else -> sb.append(pad).append(formatScalar(value)).append('\n')
        }
    }

    private fun formatScalar(value: Any?, indent: Int = 0): String = when (value) {
        null -> "null"
        is Map<*, *> -> "{}"
        is List<*> -> "[]"
        is Boolean, is Number -> value.toString()
        else -> quoteIfNeeded(value.toString(), indent)
    }

    /**
     * The first character must be a letter, digit, '_', '.' or '/', so text starting with '-' or
     * another indicator gets quoted.
     */
    private val plainScalarPattern = Regex("^[A-Za-z0-9_./][A-Za-z0-9_./ :@=+,()-]*$")
    private val reservedWords = setOf("true", "false", "yes", "no", "on", "off", "null", "~")

    private fun quoteIfNeeded(s: String, indent: Int = 0): String {
        // Multi-line content becomes a literal-block scalar (`|`), indented deeper than its key.
        if ('\n' in s) return "|\n" + s.lines().joinToString("\n") { " ".repeat(indent + 2) + it }
        // Plain only if it matches the safe pattern, holds no ": " or final ':' that would read as a
        // key, and can't be read as a reserved word or a number.
        val safe = s.isNotEmpty() && plainScalarPattern.matches(s) && ": " !in s && !s.endsWith(':') &&
            s.lowercase() !in reservedWords &&
            s.toDoubleOrNull() == null
        // "True", "NULL", "42" or "1e3" are quoted so they read back as strings.
        if (safe) return s
        // Backslashes are escaped first so those added before quotes aren't doubled: a"b becomes
        // "a\"b".
        val escaped = s.replace("\\", "\\\\").replace("\"", "\\\"")
        return "\"$escaped\""
    }
}
