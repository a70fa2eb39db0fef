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

    /** Clue kinds this provider may report; empty by default. */
    fun getKinds(): Set<String> = emptySet()

    /** The clues implied by one IaC [block] at [path]; empty by default. */
    fun cluesFromBlock(block: TerraformBlock, path: String): List<CloudClueResponse> = emptyList()

    /** The clues for [name] at [path] on [line]; empty by default. */
    fun cluesFor(name: String, path: String, line: Int): List<CloudClueResponse> = emptyList()

    /** The clues for a [resourceType] named [name] at [path] on [line]; empty by default. */
    fun cluesForResource(
        resourceType: String,
        name: String,
        path: String,
        line: Int,
    ): List<CloudClueResponse> = emptyList()

    /** The clues for [name] at [path] on [line]; empty by default. */
    fun cluesByName(name: String, path: String, line: Int): List<CloudClueResponse> = emptyList()

    /** The clues for [name] at [path] on [line]; empty by default. */
    fun cluesByPath(name: String, path: String, line: Int): List<CloudClueResponse> = emptyList()
}
