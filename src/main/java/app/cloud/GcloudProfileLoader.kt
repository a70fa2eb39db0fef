/*
 * Builds Google Cloud sign-in profiles from gcloud's on-disk state. listProfiles joins one profile
 * per `config_` file with an optional ADC profile built from a credentials JSON file. Listing
 * first reads the active configuration name and the credentialed account set, then parses each
 * config file through IniConfig. A config file that fails to read or parse is skipped, and an
 * unreadable active_config or credential store becomes null instead of failing the listing.
 */
package app.cloud

import com.altatix.client.Json
import com.altatix.client.response.cloud.CloudProfileResponse
import com.altatix.cloud.CloudEnvironment
import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import org.sqlite.SQLiteConfig
import tools.jackson.databind.JsonNode

/**
 * Reads gcloud's local state: one [CloudProfileResponse] per
 * `~/.config/gcloud/configurations/config_<name>` (endpoint "gcloud:<name>"), plus a synthetic
 * "Application Default Credentials" profile when an ADC key file is present (endpoint "adc").
 */
public class GcloudProfileLoader(private val environment: CloudEnvironment) {
    /** All gcloud profiles, plus the synthetic ADC profile when an ADC key file exists. */
    public fun listProfiles(): List<CloudProfileResponse> =
        listGcloudProfiles() + listOfNotNull(buildAdcProfile())

    /** Loads the parsed `config_<name>` file, or null when that profile is unknown. */
    internal fun loadConfiguration(name: String): IniConfig? {
        val path = environment.gcloudConfigDir.resolve("configurations").resolve("config_$name")
        // An unknown name yields null. Read or parse errors are not caught here, unlike during
        // listing.
        if (!Files.isRegularFile(path)) return null
        return IniConfig.parse(Files.readString(path))
    }

    /**
     * Resolves the ADC credentials file: `$GOOGLE_APPLICATION_CREDENTIALS` when it is set and not
     * blank, otherwise `~/.config/gcloud/application_default_credentials.json`; null when the
     * chosen file is not a regular file.
     */
    public fun findCredentialsPath(): Path? {
        // A set but blank variable counts as unset and falls back to the default file. A non-blank
        // path to a missing file returns null without trying the default.
        val candidate = environment.env["GOOGLE_APPLICATION_CREDENTIALS"]
            ?.takeIf { it.isNotBlank() }
            ?.let { Path.of(it) }
            ?: environment.gcloudConfigDir.resolve("application_default_credentials.json")
        return candidate.takeIf { Files.isRegularFile(it) }
    }

    private fun listGcloudProfiles(): List<CloudProfileResponse> {
        val configurationsDir = environment.gcloudConfigDir.resolve("configurations")
        if (!Files.isDirectory(configurationsDir)) return emptyList()

        // trim drops the trailing newline so the value can equal a file-name suffix. If the file
        // is missing, active stays null and no profile is labelled active.
        val active = runCatching {
            Files.readString(environment.gcloudConfigDir.resolve("active_config")).trim()
        }.getOrNull()
        val credentialedAccounts = readAccountIds()

        // Sorting the paths gives a stable, name-ordered list. use closes the directory stream.
        val files = Files.list(configurationsDir).use { stream ->
            stream.filter(::isConfigFile).sorted().toList()
        }
        return files.mapNotNull { file ->
            val name = file.fileName.toString().removePrefix("config_")
            val config = runCatching {
                IniConfig.parse(Files.readString(file))
            }.getOrNull() ?: return@mapNotNull null
            // Configs without core.account are dropped, because the label, principal and sign-in
            // command all depend on it.
            val account = config.getValue("core", "account")
                ?: return@mapNotNull null
            CloudProfileResponse(
                provider = "gcp",
                ref = "gcloud:$name",
                label = if (name == active) "$account (active)" else "$account · $name",
                kind = "gcloud",
                account = config.getValue("core", "project"),
                principal = account,
                region = config.getValue("compute", "region") ?: config.getValue("run", "region"),
                session = when {
                    // Only a readable store that lacks the account proves there is no session.
                    // Credentialed accounts stay "unknown" because their tokens are not checked.
                    credentialedAccounts == null -> "unknown" // credential store unreadable
                    account in credentialedAccounts -> "unknown" // credentialed; token unverified
                    else -> "none"
                },
                source = "~/.config/gcloud/configurations/config_$name",
                signIn = "gcloud auth login $account --configuration=$name",
            )
        }
    }

    private fun buildAdcProfile(): CloudProfileResponse? {
        val path = findCredentialsPath() ?: return null
        // A file that exists but is not valid JSON hides the ADC profile entirely.
        val json: JsonNode = runCatching { Json.mapper.readTree(Files.readString(path)) }.getOrNull() ?: return null
        // A missing type becomes an empty string, so it takes the non-service-account branch.
        val type = json.get("type")?.asString().orEmpty()
        val isServiceAccount = type == "service_account"
        // Checked the same way as in findCredentialsPath, so source names the file that was
        // actually read.
        val envPath = environment.env["GOOGLE_APPLICATION_CREDENTIALS"]
        return CloudProfileResponse(
            provider = "gcp",
            ref = "adc",
            label = if (isServiceAccount) "Service account key" else "Application Default Credentials",
            kind = if (isServiceAccount) "service-account" else "adc",
            account = json.get("project_id")?.asString() ?: json.get("quota_project_id")?.asString(),
            principal = json.get("client_email")?.asString(),
            session = "unknown",
            source = if (!envPath.isNullOrBlank()) "GOOGLE_APPLICATION_CREDENTIALS"
            else "~/.config/gcloud/application_default_credentials.json",
            signIn = if (isServiceAccount) null
            else "gcloud auth application-default login",
        )
    }

    /** Accounts recorded in gcloud's credential store; null when the store is missing or can't be read. */
    private fun readAccountIds(): Set<String>? {
        val store = environment.gcloudConfigDir.resolve("credentials.db")
        if (!Files.isRegularFile(store)) return null
        return runCatching {
            // The connection is read-only, so listing cannot change the store. Any SQL failure,
            // such as a missing table, yields null, the same as an unreadable store.
            val config = SQLiteConfig().apply { setReadOnly(true) }
            DriverManager.getConnection(
                "jdbc:sqlite:${store.toAbsolutePath()}", config.toProperties(),
            ).use { connection ->
                connection.createStatement().use { statement ->
                    statement.executeQuery("SELECT account_id FROM credentials").use { rs ->
                        buildSet { while (rs.next()) add(rs.getString(1)) }
                    }
                }
            }
        }.getOrNull()
    }

    /**
     * Only the name prefix is checked. A matching entry that cannot be read as a file fails in
     * runCatching and is skipped.
     */
    private fun isConfigFile(path: Path): Boolean =
        path.fileName.toString().startsWith("config_")

    public companion object
}
