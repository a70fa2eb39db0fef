package com.altatix.cloud.provider.capability

/** What a provider can do, by [id], with the [words] that finish "this app can't …". */
enum class Capability(val id: String, val words: String) {
    BROWSE("browse", "browse resources"),
    API_READ("api-read", "make read-only API calls"),
    METRICS("metrics", "read metrics"),
    LOGS("logs", "read logs"),
    USAGE("usage", "pull usage"),
    PRICES("prices", "look up prices"),
    BILL("bill", "read the bill"),
    SECRETS("secrets", "list secrets"),
    TUNNELS("tunnels", "open tunnels"),
    TRACES("traces", "read traces"),
    OBJECTS("objects", "read stored objects"),
}
