/*
 * Holds a fixed, ordered catalogue of Google Cloud API probes, each a [Probe] paired with a GET
 * URL template that is only usable once its `{p}` and `{r}` placeholders are replaced.
 */
package app.cloud

import com.altatix.cloud.provider.Probe

/**
 * The probe catalogue. Each entry pairs the [Probe] metadata with a minimal-read
 * request URL template; `{p}` stands for the project and `{r}` for the location.
 */
internal object GcpProbes {
    /**
     * listOf keeps the written order, so anything that iterates this list sees the probes exactly
     * as listed here. Most templates limit the listing with maxResults=1 or pageSize=1, so a probe
     * reads at most one item, but the GKE and Firestore URLs set no such limit. The boolean
     * argument is true only for Cloud Run and Cloud Functions, the two entries whose URL needs
     * `{r}`. GKE and Memorystore put `-` in the location segment instead of a location
     * placeholder.
     */
    val probes: List<Pair<Probe, String>> =
        listOf(
            Probe("compute", "VPC networks", "gcpvpc", "GET compute/v1/networks", false) to
                "https://compute.googleapis.com/compute/v1/projects/{p}/global/networks?maxResults=1",
            Probe("run", "Cloud Run", "gcpcloudrun", "GET run/v2/services", true) to
                "https://run.googleapis.com/v2/projects/{p}/locations/{r}/services?pageSize=1",
            Probe("functions", "Cloud Functions", "gcpcloudfunctions", "GET cloudfunctions/v2/functions", true) to
                "https://cloudfunctions.googleapis.com/v2/projects/{p}/locations/{r}/functions?pageSize=1",
            Probe("gke", "GKE", "gcpgke", "GET container/v1/clusters", false) to
                "https://container.googleapis.com/v1/projects/{p}/locations/-/clusters",
            Probe("storage", "Cloud Storage", "gcpcloudstorage", "GET storage/v1/b", false) to
                "https://storage.googleapis.com/storage/v1/b?project={p}&maxResults=1",
            Probe("sql", "Cloud SQL", "gcpcloudsql", "GET sqladmin/v1/instances", false) to
                "https://sqladmin.googleapis.com/v1/projects/{p}/instances?maxResults=1",
            Probe("firestore", "Firestore", "gcpfirestore", "GET firestore/v1/databases", false) to
                "https://firestore.googleapis.com/v1/projects/{p}/databases",
            Probe("memorystore", "Memorystore", "gcpmemorystore", "GET redis/v1/instances", false) to
                "https://redis.googleapis.com/v1/projects/{p}/locations/-/instances?pageSize=1",
            Probe("pubsub", "Pub/Sub", "gcppubsub", "GET pubsub/v1/topics", false) to
                "https://pubsub.googleapis.com/v1/projects/{p}/topics?pageSize=1",
            Probe("bigquery", "BigQuery", "gcpbigquery", "GET bigquery/v2/datasets", false) to
                "https://bigquery.googleapis.com/bigquery/v2/projects/{p}/datasets?maxResults=1",
            Probe("logging", "Cloud Logging", "gcpmonitoring", "GET logging/v2/logs", false) to
                "https://logging.googleapis.com/v2/projects/{p}/logs?pageSize=1",
            Probe(
                "monitoring", "Cloud Monitoring", "gcpmonitoring", "GET monitoring/v3/alertPolicies", false,
            ) to
                "https://monitoring.googleapis.com/v3/projects/{p}/alertPolicies?pageSize=1",
        )
}
