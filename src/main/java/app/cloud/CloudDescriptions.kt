package app.cloud

import com.altatix.client.response.cloud.CloudAccessResponse
import com.altatix.client.response.cloud.CloudConnectionResponse
import com.altatix.client.response.cloud.CloudProfileResponse

/** The cloud tools of a session, and the lines that describe sign-ins and connections to the model. */
object CloudDescriptions {

    /** The agent tools a cloud session works with. */
    fun toolsFor(session: CloudApi): List<AgentTool> = listOf(
        CloudSignInsTool(session),
        CloudConnectionsTool(session),
        CloudAccessCheckTool(session),
        CloudSignInTool(session),
        CloudConnectTool(session),
    )

    /** One local sign-in profile as a line, with how it fits this folder. */
    fun describeProfile(profile: CloudProfileResponse): String {
        // Null fields are left out, so a profile shows only what is known about it. For example:
        // "- aws `dev` (Dev): sso, account 1234, as admin, region us-east-1, session valid".
        val bits = buildString {
            append("- ${profile.provider} `${profile.ref}` (${profile.label}): ${profile.kind}")
            profile.account?.let { append(", ${ProviderRegistry.factsFor(profile.provider).accountNoun} $it") }
            profile.principal?.let { append(", as $it") }
            profile.region?.let { append(", region $it") }
            append(", session ${profile.session}")
            profile.signIn?.let { append(", renewed by `$it`") }
            // The fit is added only when the match is above zero. A match of zero or less leaves
            // no folder reason on the line.
            if (profile.match > 0) append(". Fits this folder (${profile.match}): ${profile.because.joinToString("; ")}")
        }
        return bits
    }

    /** One connection with what it can see, grouped so a long list can be skimmed. */
    fun describeConnection(connection: CloudConnectionResponse): String = buildString {
        append("- `${connection.id}` ${connection.name} (${connection.provider}, ${connection.kind}): ")
        // A missing principal or account still prints a placeholder, so every connection line
        // keeps the shape "acts as … in …".
        append("acts as ${connection.principal ?: "unknown"} in ${connection.account ?: "?"}")
        connection.accountName?.let { append(" ($it)") }
        if (connection.regions.isNotEmpty()) append(", regions ${connection.regions.joinToString()}")
        connection.root?.let { append(", made for $it") }
        // An empty access list means no check has run. This is told apart from a check in which
        // everything was refused.
        if (connection.access.isEmpty()) {
            append(". Access not checked yet.")
        } else {
            // `groupBy` keeps the order in which states first appear. Two allowed results and one
            // denied give "allowed 2; denied 1".
            val counts = connection.access.groupBy { it.state }
            append(". Access: ").append(counts.entries.joinToString("; ") { "${it.key} ${it.value.size}" })
            // Allowed services are only counted. Every other state lists its services on an
            // indented line of its own, so a long list stays skimmable.
            for ((state, reached) in counts.filterKeys { it != "allowed" }) {
                append("\n  $state: ").append(reached.joinToString { describeAccess(it) })
            }
        }
    }

    /**
     * Region and detail are each dropped when null. A result with both reads like "RDS in
     * eu-west-1 (detail)".
     */
    private fun describeAccess(access: CloudAccessResponse): String =
        "${access.label}${access.region?.let { " in $it" } ?: ""}${access.detail?.let { " ($it)" } ?: ""}"
}
