/*
 * Builds a fixed catalog of Azure Monitor metrics as Signal values and looks them up by ARM
 * resource type. Every entry passes through createSignal, which fills the shared Signal fields and
 * records the Azure metric coordinates in an AzureMetric source. findSignals uses those sources to
 * match a resource type query. Any other query is handed to the SignalCatalog default, so this
 * object only overrides the slash-containing case.
 */
package app.cloud

import com.altatix.cloud.metrics.AzureMetric
import com.altatix.cloud.metrics.Signal

/**
 * The Azure preset: the metrics that matter for services commonly run on
 * Azure, drawn from Azure Monitor. Resource types are the ARM type strings
 * (`Microsoft.Web/sites`), not product names, and aggregations follow
 * Azure's vocabulary (`Average`, `Total`, `Maximum`).
 */
object AzureSignals : SignalCatalog {
    /**
     * Built once when the object initialises, in this order. Traffic and error entries carry a
     * whyMissing note and load entries carry none. web.response_time is the only entry whose scale
     * differs from the default 1.0: it passes 1000.0 positionally, before its note.
     */
    override val signals: List<Signal> = listOf(
        // Request counts for App Service and the services in front of it
        createSignal("web.requests", "Requests", "traffic", "Microsoft.Web/sites", "Requests", "Total", "requests", "azureappservice", note = "published only while it is used"),
        createSignal("appgw.requests", "Requests", "traffic", "Microsoft.Network/applicationGateways", "TotalRequests", "Total", "requests", "azureloadbalancer", note = "published only while it is used"),
        createSignal("frontdoor.requests", "Requests", "traffic", "Microsoft.Cdn/profiles", "RequestCount", "Total", "requests", "azurefrontdoor", note = "published only while it is used"),
        createSignal("apim.requests", "Requests", "traffic", "Microsoft.ApiManagement/service", "Requests", "Total", "requests", "azureapimanagement", note = "published only while it is used"),
        createSignal("containerapps.requests", "Requests", "traffic", "Microsoft.App/containerApps", "Requests", "Total", "requests", "azurecontainerapps", note = "published only while it is used"),
        createSignal("servicebus.incoming", "Messages in", "traffic", "Microsoft.ServiceBus/namespaces", "IncomingMessages", "Total", "messages", "azureservicebus", note = "published only while it is used"),

        // Not published until one happens: no line means none in the window
        createSignal("web.5xx", "5XX", "errors", "Microsoft.Web/sites", "Http5xx", "Total", "responses", "azureappservice", note = "published only when one happened: no line means none in the window"),
        createSignal("web.4xx", "4XX", "errors", "Microsoft.Web/sites", "Http4xx", "Total", "responses", "azureappservice", note = "published only when one happened: no line means none in the window"),
        createSignal("appgw.failed", "Failed requests", "errors", "Microsoft.Network/applicationGateways", "FailedRequests", "Total", "requests", "azureloadbalancer", note = "published only when one happened: no line means none in the window"),

        createSignal("web.response_time", "Response time", "latency", "Microsoft.Web/sites", "HttpResponseTime", "Average", "ms", "azureappservice", 1000.0, "published only while it is used"),

        createSignal("postgres.cpu_pct", "CPU utilization", "load", "Microsoft.DBforPostgreSQL/flexibleServers", "cpu_percent", "Average", "%", "azurepostgresql"),
        createSignal("postgres.memory_pct", "Memory utilization", "load", "Microsoft.DBforPostgreSQL/flexibleServers", "memory_percent", "Average", "%", "azurepostgresql"),
        createSignal("postgres.connections", "Active connections", "load", "Microsoft.DBforPostgreSQL/flexibleServers", "active_connections", "Average", "connections", "azurepostgresql"),
        createSignal("postgres.storage_pct", "Storage used", "load", "Microsoft.DBforPostgreSQL/flexibleServers", "storage_percent", "Maximum", "%", "azurepostgresql"),
        createSignal("mysql.cpu_pct", "CPU utilization", "load", "Microsoft.DBforMySQL/flexibleServers", "cpu_percent", "Average", "%", "azuremysql"),

        createSignal("redis.cpu_pct", "Server load", "load", "Microsoft.Cache/redis", "serverLoad", "Maximum", "%", "azureredis"),
        createSignal("redis.memory_pct", "Memory used", "load", "Microsoft.Cache/redis", "usedmemorypercentage", "Maximum", "%", "azureredis"),

        createSignal("cosmos.ru_pct", "Normalized RU used", "load", "Microsoft.DocumentDB/databaseAccounts", "NormalizedRUConsumption", "Maximum", "%", "azurecosmosdb"),

        createSignal("vm.cpu_pct", "CPU utilization", "load", "Microsoft.Compute/virtualMachines", "Percentage CPU", "Average", "%", "azurevm"),
        createSignal("plan.cpu_pct", "CPU utilization", "load", "Microsoft.Web/serverfarms", "CpuPercentage", "Average", "%", "azureappserviceplan"),
    )

    /**
     * A slash marks the query as an ARM type rather than free text. For example,
     * "microsoft.web/sites" matches web.requests, web.5xx, web.4xx and web.response_time, because
     * the comparison ignores case.
     */
    override fun findSignals(query: String): List<Signal> = if ("/" in query) {
        // The safe cast yields null for a signal whose source is not an AzureMetric. A null
        // receiver never equals the non-null query, so such signals are dropped instead of
        // throwing.
        signals.filter { (it.source as? AzureMetric)?.resourceType.equals(query, ignoreCase = true) }
    } else {
        // Queries without a slash, such as "redis", get whatever matching the interface default
        // provides.
        super.findSignals(query)
    }

    /**
     * Maps the catalog's own vocabulary onto Signal: group becomes kind, product becomes icon, and
     * provider is always "azure". Only the stat is rewritten. "Total" is stored as "Sum" while the
     * AzureMetric source keeps the raw "Total" for the query, and "Average" or "Maximum" pass
     * through unchanged in both places.
     */
    private fun createSignal(
        id: String,
        label: String,
        group: String,
        resourceType: String,
        metricName: String,
        aggregation: String,
        unit: String,
        product: String,
        scale: Double = 1.0,
        note: String? = null,
    ): Signal = Signal(
        id = id,
        label = label,
        kind = group,
        unit = unit,
        icon = product,
        // Azure's `Total` is stored under the name `Sum`
        stat = if (aggregation == "Total") "Sum" else aggregation,
        source = AzureMetric(resourceType, metricName, aggregation),
        provider = "azure",
        scale = scale,
        whyMissing = note,
    )
}
