package app.cloud

import com.altatix.client.Json
import com.altatix.client.response.cloud.CloudProfileResponse
import com.altatix.cloud.CloudEnvironment
import java.nio.file.Files
import tools.jackson.databind.JsonNode

/**
 * The subscriptions Azure can log into, read from the profile the CLI keeps for that.
 */
class AzureProfiles(private val environment: CloudEnvironment) {

    /* Every subscription the CLI can log into, then a service principal set in the environment. */
    fun listProfiles(): List<CloudProfileResponse> = subscriptions() + listOfNotNull(environmentProfile())

    /** The tenant of the subscription with this id, as the CLI's profile records it. */
    fun tenantIdOf(ref: String): String? {
        // Gives null when the file is missing or unreadable, when it has no "subscriptions", or
        // when no entry matches. If an id repeats, the first entry wins.
        val subscriptions = readProfileFile()?.get("subscriptions") ?: return null
        val entry = subscriptions.firstOrNull { it["id"]?.asString() == ref } ?: return null
        return entry["tenantId"]?.asString()
    }

    /* One profile per subscription in the CLI's profile file. */
    private fun subscriptions(): List<CloudProfileResponse> {
        // A missing or broken file gives an empty list rather than an error.
        val subscriptions = readProfileFile()?.get("subscriptions") ?: return emptyList()
        return subscriptions.mapNotNull { entry ->
            val id = entry["id"]?.asString()
            // Entries with a missing or blank id are dropped.
            id?.takeIf { it.isNotBlank() }?.let { readSubscription(entry, it) }
        }
    }

    /**
     * The name falls back to the id, so "Dev" marked default shows as "Dev (default)". Only an
     * "Enabled" state gives status "unknown"; any other state gives "none". The login command
     * names the tenant only when one is recorded.
     */
    private fun readSubscription(entry: JsonNode, id: String): CloudProfileResponse {
        val name = entry["name"]?.asString() ?: id
        val user = entry["user"]
        val tenantId = entry["tenantId"]?.asString()
        val isDefault = entry["isDefault"]?.asBoolean() ?: false
        return CloudProfileResponse(
            provider = "azure",
            ref = id,
            label = if (isDefault) "$name (default)" else name,
            kind = "az",
            account = id,
            principal = user?.get("name")?.asString(),
            session = if (entry["state"]?.asString() == "Enabled") "unknown" else "none",
            source = "~/.azure/azureProfile.json",
            signIn = if (tenantId != null) "az login --tenant $tenantId" else "az login",
        )
    }

    /* A service principal handed over by environment variables. */
    private fun environmentProfile(): CloudProfileResponse? {
        // All three variables must be non-blank or no profile is listed. The subscription id is
        // optional, so account may be null. The secret is never put into the response.
        val clientId = environment.env["AZURE_CLIENT_ID"]
        if (clientId.isNullOrBlank()) return null
        if (environment.env["AZURE_TENANT_ID"].isNullOrBlank()) return null
        if (environment.env["AZURE_CLIENT_SECRET"].isNullOrBlank()) return null
        return CloudProfileResponse(
            provider = "azure",
            ref = "environment",
            label = "Service principal in the environment",
            kind = "service-principal",
            account = environment.env["AZURE_SUBSCRIPTION_ID"],
            principal = clientId,
            session = "unknown",
            source = "AZURE_CLIENT_ID",
        )
    }

    /**
     * Any failure, including malformed JSON, reads as if there were no file.
     */
    private fun readProfileFile(): JsonNode? = try {
        val path = environment.azureConfigDir.resolve("azureProfile.json")
        if (!Files.isRegularFile(path)) {
            null
        } else {
            // A leading byte-order mark would make parsing fail, and the whole file would then
            // read as absent.
            val content = Files.readString(path).removePrefix("\uFEFF")
            Json.mapper.readTree(content)
        }
    } catch (e: Throwable) {
        null
    }
}
