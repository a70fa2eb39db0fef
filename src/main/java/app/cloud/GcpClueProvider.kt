/*
 * Turns the user's terraform blocks, dotenv entries and CI text lines into Google Cloud clue
 * records, each built through one helper that tags it with "gcp" and puts any project id in the
 * account field. Callers pass each source to its own entry point, and each entry point returns
 * zero or more clues. No state is kept between calls beyond the constant credential-name set and
 * the project-id pattern.
 */
package app.cloud

import com.altatix.client.response.cloud.CloudClueResponse
import com.altatix.cloud.setup.TerraformBlock

/**
 * Finds Google Cloud hints in the user's own terraform and dotenv files -
 * the `project`/`region` of a `google` provider block or a GCS state
 * backend, the project/region environment variables, and a `project_id:`
 * entry in plain text.
 */
object GcpClueProvider : CloudClueProvider {

    /**
     * Stamped into the provider field of every clue that build creates.
     */
    override val provider = "gcp"

    /**
     * Names of environment variables that hold credentials, reported through secretEnvNames.
     */
    private val credentialEnvVars = setOf(
        "GOOGLE_APPLICATION_CREDENTIALS",
    )

    /** A `project_id: <id>` entry ending the text, the id optionally quoted. */
    private val projectIdPattern = Regex("""project_id:\s*['"]?([a-z][a-z0-9-]{4,28}[a-z0-9])['"]?\s*$""")

    override fun secretEnvNames() = credentialEnvVars

    /**
     * A google provider block can yield up to two clues (project and region) and a gcs backend
     * block yields one; any other block yields an empty list.
     */
    override fun cluesFromBlock(block: TerraformBlock, path: String): List<CloudClueResponse> = buildList {
        when {
            // The google-beta provider is read exactly like google.
            block.type == "provider" && (block.label == "google" || block.label == "google-beta") -> {
                // text returns a value with its source line, or null when the attribute is absent,
                // in which case no clue is added.
                block.text("project")?.let { (value, line) ->
                    add(build("project", "project = \"$value\"", path, line, project = value))
                }
                block.text("region")?.let { (value, line) ->
                    add(build("region", "region = \"$value\"", path, line, region = value))
                }
            }
            // The bucket name goes only into the summary, so this clue carries neither project nor
            // region.
            block.type == "backend" && block.label == "gcs" -> {
                block.text("bucket")?.let { (value, line) ->
                    add(build("state", "state in gs://$value", path, line))
                }
            }
        }
    }

    /**
     * Four different project variables all give a project clue; region comes only from
     * CLOUDSDK_COMPUTE_REGION.
     */
    override fun cluesFromEnv(key: String, value: String, path: String, line: Int): List<CloudClueResponse> =
        when (key) {
            "GOOGLE_CLOUD_PROJECT", "CLOUDSDK_CORE_PROJECT", "GCP_PROJECT", "GCLOUD_PROJECT" ->
                listOf(build("project", "$key=$value", path, line, project = value))
            "CLOUDSDK_COMPUTE_REGION" ->
                listOf(build("region", "$key=$value", path, line, region = value))
            else -> emptyList()
        }

    override fun cluesFromCiLine(text: String, path: String, line: Int): List<CloudClueResponse> {
        // The pattern is anchored to the end of the text, so "deploy project_id: 'my-proj-1'"
        // yields my-proj-1. An id must start with a lowercase letter, be 6 to 30 characters long
        // and not end in a hyphen, so "project_id: Abc" gives no clue.
        val projectId = projectIdPattern.find(text)?.groupValues?.get(1) ?: return emptyList()
        return listOf(build("project", "project_id: $projectId", path, line, project = projectId))
    }

    private fun build(kind: String, expression: String, path: String, line: Int, project: String? = null, region: String? = null) =
        CloudClueResponse(provider = provider, kind = kind, summary = expression, file = path, line = line, account = project, region = region)
}
