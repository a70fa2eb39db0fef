/*
 * Collects Azure subscription and state-storage hints from three sources: Terraform blocks,
 * environment assignments and CI text lines. Each hint becomes a CloudClueResponse tagged "azure"
 * through one shared builder. Each source is checked on its own, and a source with no match
 * returns an empty list.
 */
package app.cloud

import com.altatix.client.response.cloud.CloudClueResponse
import com.altatix.cloud.setup.TerraformBlock

object AzureClues : CloudClueProvider {
    override val provider = "azure"

    override fun secretEnvNames(): Set<String> = setOf(
        "AZURE_CLIENT_SECRET",
        "ARM_CLIENT_SECRET",
        "ARM_ACCESS_KEY",
    )

    override fun cluesFromBlock(block: TerraformBlock, path: String): List<CloudClueResponse> = buildList {
        // Only blocks labelled azurerm are inspected, so any other label returns an empty list.
        if (block.label != "azurerm") return@buildList

        when (block.type) {
            "provider" -> block.text("subscription_id")?.let { (value, line) ->
                add(newClue("subscription", "subscription_id = \"$value\"", path, line, value))
            }
            "backend" -> {
                // A backend block can name both a subscription and a storage account, so it can
                // add two clues.
                block.text("subscription_id")?.let { (value, line) ->
                    add(newClue("subscription", "state backend subscription_id = \"$value\"", path, line, value))
                }
                // The storage clue carries no value, only text naming the account.
                block.text("storage_account_name")?.let { (account, line) ->
                    add(newClue("state", "state in storage account $account", path, line))
                }
            }
        }
    }

    override fun cluesFromEnv(key: String, value: String, path: String, line: Int): List<CloudClueResponse> =
        if (key == "ARM_SUBSCRIPTION_ID" || key == "AZURE_SUBSCRIPTION_ID") {
            listOf(newClue("subscription", "$key=$value", path, line, value))
        } else {
            emptyList()
        }

    override fun cluesFromCiLine(text: String, path: String, line: Int): List<CloudClueResponse> =
        subscriptionIdPattern.find(text)?.let {
            newClue("subscription", "subscription-id: ${it.groupValues[1]}", path, line, it.groupValues[1])
        }.let(::listOfNotNull)

    private fun newClue(kind: String, text: String, path: String, line: Int, value: String? = null): CloudClueResponse =
        CloudClueResponse(provider, kind, text, path, line, value)

    /**
     * Only the first match per CI line is used: 36 lowercase hex digits or hyphens after
     * "subscription-id:", with an optional quote in between.
     */
    private val subscriptionIdPattern = Regex("""subscription-id:\s*['"]?([0-9a-f-]{36})""")
}
