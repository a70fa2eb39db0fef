/*
 * Turns Terraform state JSON into resources with their instances and attributes, outputs and
 * header fields, counting each value it hides. parse reads the tree once and refuses text that is
 * not JSON, or is below format 4, with a 422. It then walks the resources and their instances,
 * then the outputs, and one hidden counter is shared across both passes. A value is hidden either
 * by key or by SecretRedactor's content pass, then capped at MAX_VALUE_CHARS.
 */
package com.altatix.cloud.terraform

import app.cloud.ApiStatusException
import app.cloud.SecretRedactor
import com.altatix.client.Json
import com.altatix.client.response.cloud.TerraformStateInstance
import com.altatix.client.response.cloud.TerraformStateOutput
import com.altatix.client.response.cloud.TerraformStateResource
import tools.jackson.databind.JsonNode

/**
 * Reads a terraform.tfstate (format 4, Terraform 0.12 and later) into resources, outputs and
 * a count of hidden values. Attribute and output values are redacted by key and by
 * SecretRedactor, and each value is capped in length.
 */
object StateParser {

    /**
     * A value longer than this keeps its first 600 characters plus "…", so a stored value is at
     * most 601 characters.
     */
    private const val MAX_VALUE_CHARS = 600

    /**
     * serial, terraformVersion and lineage are null when the field is absent, or for the two
     * strings when it is empty; hidden totals the replacements made in attributes and outputs.
     */
    data class Parsed(
        val serial: Long?,
        val terraformVersion: String?,
        val lineage: String?,
        val resources: List<TerraformStateResource>,
        val outputs: List<TerraformStateOutput>,
        val hidden: Int,
    )

    fun parse(text: String): Parsed {
        val root = runCatching { Json.mapper.readTree(text) }.getOrNull()
            ?: throw ApiStatusException(
                422,
                "That is not a Terraform state file: it does not read as JSON.",
            )

        // Only format 4 is read; older formats are refused.
        val version = root.path("version").asInt(0)
        /**
         * A missing or non-numeric version reads as 0, so such a file is refused too; any version
         * of 4 or above is read.
         */
        if (version < 4) {
            throw ApiStatusException(
                422,
                "This state is format $version; reading it is built for format 4 (Terraform 0.12 and later).",
            )
        }

        /**
         * Shared by the attribute and output loops, so Parsed.hidden is one total for the whole
         * file.
         */
        var hidden = 0

        val resources = mutableListOf<TerraformStateResource>()
        for (res in root.path("resources").toList()) {
            val mode = res.path("mode").asString("managed")
            val type = res.path("type").asString("")
            val name = res.path("name").asString("")
            // An empty module becomes null, so listOfNotNull leaves no empty segment; for example
            // module "module.net", mode "data", type "aws_vpc" and name "main" give
            // "module.net.data.aws_vpc.main".
            val module = res.path("module").asString("").ifEmpty { null }

            // Resource address: [module.][data.]type.name
            val address = listOfNotNull(module, if (mode == "data") "data" else null, "$type.$name")
                .joinToString(".")

            val instances = mutableListOf<TerraformStateInstance>()
            for (inst in res.path("instances").toList()) {
                // Keys the state itself marks sensitive for this instance, reduced to their
                // top-level attribute names.
                val sensitive = sensitiveKeys(inst.path("sensitive_attributes"))
                val attrs = linkedMapOf<String, String>()

                for ((key, value) in inst.path("attributes").properties()) {
                    // Null attributes are left out of the map and are not counted as hidden.
                    if (value.isNull) continue
                    val rendered = when {
                        // A match by key wins before the content is looked at, and it counts once
                        // however large the value is.
                        key in sensitive || SecretRedactor.isSensitiveKey(key) -> {
                            hidden++
                            "‹hidden›"
                        }
                        value.isValueNode -> {
                            val raw = value.asString()
                            val redacted = SecretRedactor.redact(raw)
                            if (redacted != raw) hidden++ // a token hidden by pattern, not by name
                            redacted
                        }
                        else -> {
                            // Objects and lists: redact the tree, then write it back out.
                            val tree = Json.mapper.treeToValue(value, Any::class.java)
                            val redactedPaths = mutableListOf<String>()
                            // redactedPaths gets one entry per replaced spot, so an object holding
                            // two secrets adds 2 to hidden.
                            val clean = SecretRedactor.redactValue(tree, redactedPaths)
                            hidden += redactedPaths.size
                            // When redactValue returns null, the elvis below skips this attribute
                            // entirely.
                            clean?.let { Json.mapper.writeValueAsString(it) }
                        }
                    } ?: continue
                    attrs[key] = if (rendered.length > MAX_VALUE_CHARS) rendered.take(MAX_VALUE_CHARS) + "…" else rendered
                }

                // index_key is a number for count and a string for for_each; strings are quoted.
                val indexNode = inst.path("index_key")
                val indexKey = when {
                    // An absent or null index_key gives null, so a single instance has no key.
                    indexNode.isMissingNode || indexNode.isNull -> null
                    indexNode.isNumber -> indexNode.asString()
                    else -> "\"${indexNode.asString()}\""
                }

                // id is taken from the rendered map, so it is null when the id attribute is
                // missing or was hidden.
                instances += TerraformStateInstance(
                    indexKey = indexKey,
                    id = attrs["id"]?.takeIf { it != "‹hidden›" },
                    attributes = attrs,
                )
            }

            // provider is shortened by providerName, for example to "aws" from a registry-style
            // address.
            resources += TerraformStateResource(
                address = address,
                mode = mode,
                type = type,
                name = name,
                module = module,
                provider = providerName(res.path("provider").asString("")),
                instances = instances,
            )
        }

        val outputs = mutableListOf<TerraformStateOutput>()
        for ((key, output) in root.path("outputs").properties()) {
            // A missing sensitive flag reads as false.
            val sensitive = output.path("sensitive").asBoolean(false)
            val valueNode = output.path("value")
            val rendered = when {
                sensitive -> {
                    hidden++
                    "‹hidden›"
                }
                valueNode.isValueNode -> SecretRedactor.redact(valueNode.asString())
                else -> {
                    val tree = Json.mapper.treeToValue(valueNode, Any::class.java)
                    // The path list is thrown away here, so content redaction in outputs leaves
                    // hidden unchanged.
                    Json.mapper.writeValueAsString(SecretRedactor.redactValue(tree, mutableListOf()))
                }
            }
            val capped = if (rendered.length > MAX_VALUE_CHARS) rendered.take(MAX_VALUE_CHARS) + "…" else rendered
            outputs += TerraformStateOutput(key, capped, sensitive)
        }

        /**
         * serial is kept only when the node is a number; a quoted serial becomes null.
         */
        return Parsed(
            serial = root.path("serial").takeIf { it.isNumber }?.asLong(),
            terraformVersion = root.path("terraform_version").asString("").ifEmpty { null },
            lineage = root.path("lineage").asString("").ifEmpty { null },
            resources = resources,
            outputs = outputs,
            hidden = hidden,
        )
    }

    /**
     * Top-level attribute names from `sensitive_attributes`: only paths whose first step is a
     * `get_attr` are used.
     */
    private fun sensitiveKeys(node: JsonNode): Set<String> =
        node.toList().mapNotNull { path ->
            path.toList().firstOrNull()
                ?.takeIf { it.path("type").asString("") == "get_attr" }
                ?.path("value")?.asString()
        }.toSet()

    /**
     * A missing node has no elements, so absent resources or instances give an empty list rather
     * than an error.
     */
    private fun JsonNode.toList(): List<JsonNode> =
        iterator().asSequence().toList()

    /** `provider["registry.terraform.io/hashicorp/aws"]` → "aws"; anything else is returned as is. */
    private fun providerName(provider: String): String =
        Regex("""/([a-z0-9-]+)"]""").find(provider)?.groupValues?.get(1) ?: provider
}
