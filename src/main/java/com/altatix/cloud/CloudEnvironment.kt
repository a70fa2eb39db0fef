/*
 * Gives the cloud code its view of the machine: the environment map, whether the OS is Windows,
 * and the home folder, all fixed when it is built. The CLI config folders, the AWS endpoint and
 * the REST redirect are read again from the map on every access, through one helper that treats
 * blank values as unset. A test that passes its own map and home folder gets the same lookups with
 * no process state involved.
 */
package com.altatix.cloud

import java.net.URI
import java.nio.file.Path

/**
 * What the cloud code reads from the machine it runs on: the process environment, the home
 * folder, the CLI config folders, and where cloud calls go. The no-arg constructor reads the
 * process; tests hand in their own [env] (and [home]).
 *
 * Settings (environment variables) read here:
 * - `HOME` (`USERPROFILE` on Windows): the home folder, so `~/.aws`, `~/.kube` and the rest;
 *   unset, the JVM's `user.home`.
 * - `CLOUDSDK_CONFIG`: the gcloud config folder; unset, `~/.config/gcloud` (`%APPDATA%\gcloud`
 *   on Windows).
 * - `AZURE_CONFIG_DIR`: the Azure CLI config folder; unset, `~/.azure`.
 * - `AWS_ENDPOINT_URL`: one endpoint for every AWS client ([endpoint]), for example
 *   `http://localhost:4566` for a local stand-in; unset, each service's own AWS endpoint.
 * - `CLOUD_REST_URL`: a base URL that every Google Cloud and Azure REST call is sent to instead
 *   of its own host ([rest]); the host moves into the path, so
 *   `https://management.azure.com/subscriptions?x=1` goes to
 *   `<CLOUD_REST_URL>/management.azure.com/subscriptions?x=1`. Unset, calls go to the cloud.
 */
class CloudEnvironment(
    val env: Map<String, String> = System.getenv(),
    val isWindows: Boolean = System.getProperty("os.name").orEmpty().startsWith("Windows", ignoreCase = true),
    val home: Path = Path.of(env[if (isWindows) "USERPROFILE" else "HOME"]?.takeIf { it.isNotBlank() } ?: System.getProperty("user.home")),
) {
    /** The gcloud config folder: configurations, credentials.db, application default credentials. */
    val gcloudConfigDir: Path
        get() = setting("CLOUDSDK_CONFIG")?.let { Path.of(it) }
            ?: if (isWindows && setting("APPDATA") != null) Path.of(setting("APPDATA")!!, "gcloud") else home.resolve(".config").resolve("gcloud")

    /** The Azure CLI config folder: azureProfile.json. */
    val azureConfigDir: Path
        get() = setting("AZURE_CONFIG_DIR")?.let { Path.of(it) } ?: home.resolve(".azure")

    /** The endpoint every AWS client is pointed at, or null for AWS's own. */
    val endpoint: URI?
        get() = setting("AWS_ENDPOINT_URL")?.let { URI.create(it) }

    /** The address a Google Cloud or Azure REST [url] is called at: [url] itself, or under `CLOUD_REST_URL`. */
    fun rest(url: String): URI {
        // The target is parsed first, so a malformed url fails here even when no redirect is set.
        val target = URI.create(url)
        // A trailing slash on the base is trimmed so that joining with "/" never gives a double
        // slash; when the setting is missing or blank the url is returned unchanged.
        val base = setting("CLOUD_REST_URL")?.trimEnd('/') ?: return target
        // The target's scheme is dropped and the base's is used; its authority (with any port),
        // path and query are kept. A target with no path becomes base/host, and any fragment is
        // left off.
        return URI.create(base + "/" + target.rawAuthority + target.rawPath.orEmpty() + (target.rawQuery?.let { "?$it" } ?: ""))
    }

    // A variable set to an empty or blank value counts as unset, so the default folder or endpoint
    // applies.
    private fun setting(name: String): String? = env[name]?.takeIf { it.isNotBlank() }
}
