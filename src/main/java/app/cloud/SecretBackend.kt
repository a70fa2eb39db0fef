/*
 * Declares what each secret store provides: listing names, a scan that reports its steps as it
 * goes, and reading one secret's clear text, which fails with SecretException.
 */
package app.cloud

import com.altatix.secrets.SecretListing
import com.altatix.secrets.SecretRef
import com.altatix.secrets.SecretScanStep

/** One place the app's secrets feature reads secrets from: lists names, scans, reads one value. */
interface SecretBackend {
    val id: String

    val label: String

    /** The secret names whose name holds [prefix], or all. */
    suspend fun listSecrets(prefix: String?): SecretListing

    /** As [listSecrets], reporting each step of the scan to [onStep]. */
    suspend fun scanSecrets(prefix: String?, onStep: (SecretScanStep) -> Unit): SecretListing

    /** The clear text of one secret; throws [SecretException] when it cannot be read. */
    suspend fun readSecret(ref: SecretRef): String
}
