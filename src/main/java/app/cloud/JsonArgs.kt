package app.cloud

import tools.jackson.databind.JsonNode

/** The string argument [key], as given; null when it is missing or JSON null. */
fun JsonNode.stringArg(key: String): String? =
    get(key)?.takeIf { it.isValueNode && !it.isNull }?.asString()

/** The whole-number argument [key], also when sent as a string; null when missing or not a number. */
fun JsonNode.intArg(key: String): Int? =
    get(key)?.let { if (it.isNumber) it.asInt() else if (it.isString) it.asString().trim().toIntOrNull() else null }

/** The trimmed, non-blank strings of the array argument [key]; empty when missing or not an array. */
fun JsonNode.stringList(key: String): List<String> = JsonStrings.getStringList(this, key)
