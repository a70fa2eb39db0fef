package app.cloud

import com.altatix.client.response.cloud.CloudClueResponse
import com.altatix.cloud.setup.TerraformBlock

/**
 * Supplies the infrastructure clues a cloud provider adds to a folder scan.
 *
 * Every clue method defaults to empty, so a provider overrides only what it
 * adds.
 */
interface CloudClueProvider {
    /** Provider name used to group clues. */
    val provider: String

    /** Environment variable names that hold this provider's secrets; empty by default. */
    fun secretEnvNames(): Set<String> = emptySet()

    /** The clues implied by one IaC [block] at [path]; empty by default. */
    fun cluesFromBlock(block: TerraformBlock, path: String): List<CloudClueResponse> = emptyList()

    /** The clues in a Terraform template [text] at [path] on [line]; empty by default. */
    fun cluesFromTemplate(text: String, path: String, line: Int): List<CloudClueResponse> = emptyList()

    /** The clues for an environment variable [key] set to [value] at [path] on [line]; empty by default. */
    fun cluesFromEnv(
        key: String,
        value: String,
        path: String,
        line: Int,
    ): List<CloudClueResponse> = emptyList()

    /** The clues on a CI pipeline line [text] at [path] on [line]; empty by default. */
    fun cluesFromCiLine(text: String, path: String, line: Int): List<CloudClueResponse> = emptyList()

    /** The clues on a SAM or Serverless line [text] at [path] on [line]; empty by default. */
    fun cluesFromServerlessLine(text: String, path: String, line: Int): List<CloudClueResponse> = emptyList()
}
