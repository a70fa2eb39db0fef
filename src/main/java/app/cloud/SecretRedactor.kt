package app.cloud

/**
 * Redact secret-like material from cloud tool output.
 *
 * Exact object keys are blocked. Safe metadata such as ARNs and key IDs is allowed.
 * Value patterns catch known token shapes in free text.
 */
object SecretRedactor {
    private const val REDACTED = "‹hidden›"

    // Exact keys that can carry secret values.
    private val sensitiveKeys: Set<String> = setOf(
        "environment",
        "variables",
        "userdata",
        "secrets",
        "secretvalue",
        "authtoken",
        "masteruserpassword",
    )

    // Substrings that mark a password, token, or key.
    private val sensitiveFragments: List<String> = listOf(
        "password",
        "secret",
        "privatekey",
        "accesskey",
        "sessiontoken",
        "credential",
        "apikey",
        "connectionstring",
    )

    // Exact metadata keys that stay shareable even when a fragment matches.
    private val shareableKeys: Set<String> = setOf(
        "secretarn",
        "mastersecretarn",
        "masterusersecret",
        "secretname",
        "secretid",
        "kmskeyid",
        "credentialsarn",
        "passwordlastused",
        "secretsmanagersecretarn",
        "secretlist",
    )

    // key=value or JSON value patterns that look secret-bearing.
    private val secretValuePattern: Regex = Regex(
        """(?i)((?:password|passwd|pwd|secret|token|api[_-]?key|access[_-]?key|authorization)["']?\s*[:=]\s*["']?(?:Bearer\s+)?)[^\s"',;&]+""",
    )

    // Known token and private-key shapes.
    private val secretTokenPattern: Regex = Regex(
        """(?:AKIA|ASIA)[A-Z0-9]{16}|-----BEGIN [A-Z ]*PRIVATE KEY-----""",
    )

    /**
     * Redact secret keys and known secret value shapes while keeping safe metadata visible.
     * Paths of redacted values are added to [redactedPaths]; empty strings, collections and maps become null.
     */
    fun redactValue(value: Any?, redactedPaths: MutableList<String>, path: String = ""): Any? = when (value) {
        is Map<*, *> -> {
            // If every child is dropped, the map becomes null and its parent drops it too.
            value.entries
                .mapNotNull { (keyValue, child) ->
                    val key = keyValue.toString()
                    // Top-level keys get no leading dot, for example "Config.Environment".
                    val childPath = if (path.isEmpty()) key else "$path.$key"
                    // A null or empty child is not recorded as redacted. The recursive call drops
                    // it instead.
                    if (isSensitiveKey(key) && child != null && !isEmptyValue(child)) {
                        redactedPaths += childPath
                        key to REDACTED
                    } else {
                        redactValue(child, redactedPaths, childPath)?.let { key to it }
                    }
                }
                .toMap()
                .takeIf { it.isNotEmpty() }
        }
        is Collection<*> -> {
            // The original indexes are kept, so "Items[2]" still names the third entry after
            // earlier entries are dropped.
            value.mapIndexedNotNull { index, child -> redactValue(child, redactedPaths, "$path[$index]") }
                .takeIf { it.isNotEmpty() }
        }
        is String -> {
            // The whole string is hidden when a token shape appears anywhere in it. key=value
            // patterns are only applied by redact.
            if (secretTokenPattern.containsMatchIn(value)) {
                redactedPaths += path
                REDACTED
            } else {
                // Empty strings become null, so the parent map or list omits them.
                value.takeIf { it.isNotEmpty() }
            }
        }
        else -> value
    }

    /** Redact known secret value patterns in free text. */
    fun redact(text: String): String =
        secretTokenPattern.replace(text, REDACTED).replace(secretValuePattern) { match ->
            match.groupValues[1] + REDACTED
        }

    /** True when [key] is a secret or secret-bearing container rather than safe metadata. */
    fun isSensitiveKey(key: String): Boolean {
        // Case, underscores and hyphens are ignored, so "Master_User-Password" matches
        // "masteruserpassword".
        val normalized = key.lowercase().replace("_", "").replace("-", "")
        if (normalized in sensitiveKeys) return true
        // This check must come before the fragment check, so "SecretArn" stays visible even though
        // it contains "secret".
        if (normalized in shareableKeys) return false
        return sensitiveFragments.any { normalized.contains(it) }
    }

    /** True for an empty string, collection or map. */
    private fun isEmptyValue(value: Any): Boolean = when (value) {
        is String -> value.isEmpty()
        is Collection<*> -> value.isEmpty()
        is Map<*, *> -> value.isEmpty()
        else -> false
    }
}
