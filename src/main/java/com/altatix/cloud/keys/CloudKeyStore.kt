package com.altatix.cloud.keys

import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions

/**
 * Local store of the access keys for cloud connection aliases, kept in a single JSON file.
 */
class CloudKeyStore(private val path: Path) {
    fun getKeys(name: String): StoredKeys? = readConnections()[name]

    fun putKeys(name: String, keys: StoredKeys) {
        // Replaces any keys already under this name. An unreadable file fails the save, so its
        // other keys are not written over.
        writeConnections(readConnections(forWrite = true) + (name to keys))
    }

    fun removeKeys(name: String) {
        val connections = readConnections()
        // An unknown alias causes no write, so the file is neither created nor rewritten.
        if (name in connections) writeConnections(connections - name)
    }

    // A missing file reads as empty; an unreadable or corrupt one is reported on stderr and also reads as empty,
    // unless it is read [forWrite], which rethrows.
    private fun readConnections(forWrite: Boolean = false): Map<String, StoredKeys> = try {
        if (Files.isRegularFile(path)) Json.mapper.readValue(Files.readString(path), Saved::class.java).connections
        else emptyMap()
    } catch (e: Exception) {
        if (forWrite) throw e
        System.err.println("Ignoring ${path.fileName}: it could not be read (${e::class.simpleName}).")
        emptyMap()
    }

    private fun writeConnections(connections: Map<String, StoredKeys>) {
        // An empty store is kept as no file, which reads back as empty.
        if (connections.isEmpty()) {
            Files.deleteIfExists(path)
            return
        }
        Files.createDirectories(path.toAbsolutePath().parent)
        // Crash-safe replace: write to a temporary sibling, then move it over the store atomically.
        val tmp = path.resolveSibling("${path.fileName}.tmp")
        // A temp file left by an interrupted write would make createFile fail.
        Files.deleteIfExists(tmp)
        if (runCatching {
                // On POSIX the file is owner-only before any keys are written to it.
                Files.createFile(tmp, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
            }.isFailure) {
            Files.createFile(tmp) // non-POSIX filesystem: create without permissions
        }
        Files.writeString(tmp, Json.write(Saved(connections)))
        Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /** Serialized form of the store: `{"connections": {alias: keys}}`. */
    data class Saved(val connections: Map<String, StoredKeys> = emptyMap())
}
