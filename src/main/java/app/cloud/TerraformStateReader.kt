package app.cloud

import com.altatix.client.request.cloud.TerraformStateRequest
import com.altatix.client.response.cloud.TerraformStateResponse
import com.altatix.cloud.keys.StoredKeys
import com.altatix.cloud.provider.capability.Capability
import com.altatix.cloud.store.StoredConnection
import com.altatix.cloud.terraform.StateBackend
import com.altatix.cloud.terraform.StateLocation
import com.altatix.cloud.terraform.StateParser
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Reads the recorded state of one root module: a state file in the open folder, or an object in
 * S3 read through a stored connection.
 *
 * A root that keeps its state elsewhere is refused with the reason.
 */
class TerraformStateReader(
    private val client: ConnectionCalls,
    // The open folder, resolved on each call.
    private val openFolder: () -> java.nio.file.Path?,
) {

    /**
     * Read one root's state.
     */
    suspend fun read(request: TerraformStateRequest): TerraformStateResponse {
        // A missing open folder is a 409, not a 400, because the request itself may be fine.
        val project = openFolder()
            ?.toAbsolutePath()?.normalize()
            ?: throw ApiStatusException(409, "Open a folder first.")
        // The root is a path inside the open folder ("/" for the folder itself). It is joined and
        // checked against the open folder before a file is opened.
        val rootPath = project.resolve(request.root.trim('/')).normalize()
        // Path.startsWith compares whole name elements after normalize, so a root such as "../x"
        // or a sibling folder that shares a name prefix is refused before any file is read.
        if (!rootPath.startsWith(project)) {
            throw ApiStatusException(400, "That root module is not in the open folder.")
        }

        // runInterruptible lets a cancelled request interrupt the blocking disk work.
        val location = runInterruptible(Dispatchers.IO) { locateRoot(rootPath) }

        // The backend decides where the bytes live.
        val (display, raw, asConnection) = when (val backend = location.backend) {
            is StateBackend.Local -> {
                val file = backend.path
                val bytes = runInterruptible(Dispatchers.IO) { readStateFile(file) }
                    ?: throw ApiStatusException(404, "There is no ${project.relativize(file)}: " +
                        "this root's state is kept somewhere else, or it was never applied.")
                // A local file is read whole before its size is checked. The S3 fetch below is
                // given the same ceiling instead.
                if (bytes.size > STATE_SIZE_CEILING) {
                    throw ApiStatusException(413, "${project.relativize(file)} is larger than " +
                        "${STATE_SIZE_CEILING / (1024 * 1024)} MB; it is not read.")
                }
                // asConnection is null for a local state, because no connection read it.
                Triple("${project.relativize(file)}", bytes, null)
            }
            is StateBackend.S3 -> {
                val connection = findS3Connection(request.connection, backend)
                val provider = client.getProvider(connection.provider)
                val keys = runInterruptible(Dispatchers.IO) { loadKeys(connection) }
                // The region comes from the backend first, then the connection's first region,
                // then the provider's default scope.
                val region = backend.region
                    ?: connection.regions.firstOrNull()
                    ?: provider.defaultScope()
                val address = "s3://${backend.bucket}/${backend.key}"
                val bytes = client.runWithKeys(provider, connection, keys) { instance ->
                    // The capability is checked inside checkAccess, so a missing one is recorded
                    // and answered as a status like any other refusal.
                    client.checkAccess(connection, instance.bytesOperation()?.operation ?: "objects", region, "terraform-state") {
                        val objects = client.requireResult(instance.bytesOperation(), provider, Capability.OBJECTS)
                        objects.fetchBytes(backend.bucket, backend.key, region, STATE_SIZE_CEILING)
                    }
                }
                Triple(address, bytes, connection.id)
            }
            is StateBackend.Elsewhere ->
                throw ApiStatusException(501, backend.why)
        }

        // Parsing is CPU work, so it runs on Default rather than IO.
        val parsed = runInterruptible(Dispatchers.Default) { parseState(raw) }
        return TerraformStateResponse(
            root = request.root,
            backend = if (location.backend is StateBackend.S3) "s3" else "local",
            source = display,
            workspace = location.workspace,
            foundIn = location.foundIn,
            asConnection = asConnection,
            serial = parsed.serial,
            terraformVersion = parsed.terraformVersion,
            lineage = parsed.lineage,
            resources = parsed.resources,
            outputs = parsed.outputs,
            hidden = parsed.hidden,
            readAtMillis = client.clock(),
        )
    }

    /**
     * The connection that reads the S3 state: the one named, else the stored connection whose ref
     * is the backend's profile, else the only suitable connection there is.
     */
    private suspend fun findS3Connection(
        named: String?,
        backend: StateBackend.S3,
    ): StoredConnection {
        val providers = client.providers.values
            .filter { Capability.OBJECTS in it.capabilities() }
        // With no S3-capable provider, the messages say "cloud".
        val labels = providers.joinToString(" or ") { it.label }.ifEmpty { "cloud" }
        if (named != null) {
            val connection = client.findConnection(named)
            // A named connection must belong to a provider that offers S3 objects, even if the
            // user chose it.
            if (connection.provider !in providers.map { it.id }) {
                throw ApiStatusException(400, "${connection.name} is not a $labels " +
                    "connection; the state is in S3.")
            }
            return connection
        }
        val existing = runInterruptible(Dispatchers.IO) { client.store.listConnections() }
            .filter { it.provider in providers.map { provider -> provider.id } }
        // A connection whose ref equals the backend's profile wins. Otherwise one is picked only
        // when exactly one suitable connection exists; with two or more and no match, the caller
        // has to choose.
        val match = existing.firstOrNull { it.ref == backend.profile } ?: existing.singleOrNull()
        if (match != null) return match
        val why = if (existing.isEmpty()) {
            "The state is in s3://${backend.bucket}. Connect a $labels sign-in that can read it, " +
                "in Cloud → Connect."
        } else {
            "Choose which $labels connection reads s3://${backend.bucket}" +
                (backend.profile?.let { " (the backend names profile $it)" } ?: "") + '.'
        }
        // Both the no-connection case and the ambiguous case are answered with 409, each with its
        // own reason.
        throw ApiStatusException(409, why)
    }

    /** Reads the disk, so it runs off the request thread. */
    private fun locateRoot(rootPath: java.nio.file.Path): StateLocation =
        TerraformStateLocator.locate(rootPath)

    /** {@code null} when the file is not there. */
    private fun readStateFile(file: java.nio.file.Path): ByteArray? =
        if (Files.isRegularFile(file)) Files.readAllBytes(file) else null

    private fun loadKeys(connection: StoredConnection): StoredKeys? =
        client.keyStore.getKeys(connection.id)

    private fun parseState(raw: ByteArray): StateParser.Parsed =
        StateParser.parse(String(raw, Charsets.UTF_8))

    companion object {
        // Largest state that is read, in bytes (64 MB).
        private const val STATE_SIZE_CEILING = 64 * 1024 * 1024
    }
}
