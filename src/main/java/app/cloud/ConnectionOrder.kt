/*
 * Connections whose root matches [root] get the key false, which sorts before true, so they lead;
 * ties go newest connectedAt first. A null root keys every connection true, leaving only time to
 * order them.
 */
package app.cloud

import com.altatix.cloud.store.StoredConnection

/** Connections made in the open folder ([root]) first, then the newest first. */
class ConnectionOrder(private val root: String?) : Comparator<StoredConnection> {
    override fun compare(a: StoredConnection, b: StoredConnection): Int =
        compareBy<StoredConnection> { root == null || it.root != root }.thenByDescending { it.connectedAt }.compare(a, b)
}
