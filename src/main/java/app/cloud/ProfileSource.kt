/*
 * Lists the AWS profiles found on this machine. loadProfileFile merges whichever of the config and
 * credentials files exist. listProfiles describes each profile, sorted by name, and appends one
 * entry for keys set in environment variables. describe sorts each profile into a kind by the
 * first credential setting it finds. It reads the account and role from the SSO settings or a role
 * ARN, and checks SSO token expiry in the cache under home.
 */
package app.cloud

import com.altatix.client.response.cloud.CloudProfileResponse
import com.altatix.cloud.CloudEnvironment
import java.nio.file.Files
import java.nio.file.Path
import software.amazon.awssdk.profiles.Profile
import software.amazon.awssdk.profiles.ProfileFile

/**
 * The AWS profiles of this machine, from `~/.aws/config` and `~/.aws/credentials` under
 * [CloudEnvironment.home] (or where `AWS_CONFIG_FILE` and `AWS_SHARED_CREDENTIALS_FILE` point),
 * plus keys handed over in the environment. An SSO profile is live while its token in
 * `~/.aws/sso/cache` has not expired.
 */
class ProfileSource(private val environment: CloudEnvironment) {
    private val configFile: Path
        get() = environment.env["AWS_CONFIG_FILE"]?.let { Path.of(it) } ?: environment.home.resolve(".aws").resolve("config")

    private val credentialsFile: Path
        get() = environment.env["AWS_SHARED_CREDENTIALS_FILE"]?.let { Path.of(it) } ?: environment.home.resolve(".aws").resolve("credentials")

    /** The config and credentials files read as one, or null when neither exists. */
    fun loadProfileFile(): ProfileFile? {
        val files = listOf(configFile to ProfileFile.Type.CONFIGURATION, credentialsFile to ProfileFile.Type.CREDENTIALS)
            .filter { (path, _) -> Files.isRegularFile(path) }
        // Returning null instead of an empty aggregate lets listProfiles skip the files and still
        // report environment keys.
        if (files.isEmpty()) return null
        val aggregator = ProfileFile.aggregator()
        files.forEach { (path, type) -> aggregator.addFile(ProfileFile.builder().content(path).type(type).build()) }
        return aggregator.build()
    }

    /** Every profile, by name, then the environment's keys when set. */
    fun listProfiles(): List<CloudProfileResponse> {
        val file = loadProfileFile()
        // The !! holds because the map has entries only when file is non-null; with no files, map
        // never runs.
        val profiles = file?.profiles().orEmpty().values.sortedBy { it.name() }.map { describe(file!!, it) }
        return profiles + listOfNotNull(environmentProfile())
    }

    private fun describe(file: ProfileFile, profile: Profile): CloudProfileResponse {
        // Blank values count as unset, so an empty `region =` line gives a null region rather than
        // an empty string.
        fun property(name: String): String? = profile.property(name).orElse(null)?.takeIf { it.isNotBlank() }
        val ssoSession = property("sso_session")
        val startUrl = property("sso_start_url")
            ?: ssoSession?.let { file.getSection("sso-session", it).flatMap { s -> s.property("sso_start_url") }.orElse(null) }
        val roleArn = property("role_arn")
        // The first match wins: a profile with both SSO settings and role_arn is sso, and one with
        // both keys and credential_process is keys.
        val kind = when {
            ssoSession != null || startUrl != null -> "sso"
            roleArn != null -> "role"
            property("aws_access_key_id") != null -> "keys"
            property("credential_process") != null -> "process"
            else -> "profile"
        }
        // Example: arn:aws:iam::123456789012:role/Deploy splits on ':' into six parts, so part 4
        // gives account 123456789012, and the principal below is Deploy. An empty account field
        // gives null.
        val account = property("sso_account_id") ?: roleArn?.split(':')?.getOrNull(4)?.takeIf { it.isNotEmpty() }
        val principal = property("sso_role_name") ?: roleArn?.substringAfterLast('/')
        // Only sso profiles are checked against the token cache, comparing its expiry with the
        // current time in milliseconds; a null expiry gives none. Static keys count as live
        // without a check, and every other kind is unknown.
        val session = when (kind) {
            "sso" -> SsoTokenCache(environment.home.resolve(".aws").resolve("sso").resolve("cache"))
                .findExpiry(ssoSession, startUrl)
                ?.let { if (it > System.currentTimeMillis()) "live" else "expired" } ?: "none"
            "keys" -> "live"
            else -> "unknown"
        }
        return CloudProfileResponse(
            provider = "aws",
            ref = profile.name(),
            label = profile.name() + (account?.let { " · $it" } ?: ""),
            kind = kind,
            account = account,
            principal = principal,
            region = property("region"),
            session = session,
            signIn = signInArguments(kind, profile.name())?.let { (listOf("aws") + it).joinToString(" ") },
        )
    }

    /** Keys in AWS_ACCESS_KEY_ID and AWS_SECRET_ACCESS_KEY, as the profile "environment". */
    private fun environmentProfile(): CloudProfileResponse? {
        if (environment.env["AWS_ACCESS_KEY_ID"].isNullOrBlank() || environment.env["AWS_SECRET_ACCESS_KEY"].isNullOrBlank()) return null
        return CloudProfileResponse(
            provider = "aws",
            ref = "environment",
            label = "Keys in the environment",
            kind = "environment",
            region = environment.env["AWS_REGION"] ?: environment.env["AWS_DEFAULT_REGION"],
            session = "live",
        )
    }

    /**
     * Only sso profiles get a sign-in command; describe prefixes it with aws, giving `aws sso
     * login --profile dev` for profile dev.
     */
    companion object {
        /** The `aws` arguments that sign profile [ref] in again, or null when it does not sign in with a command. */
        fun signInArguments(kind: String, ref: String): List<String>? =
            if (kind == "sso") listOf("sso", "login", "--profile", ref) else null
    }
}
