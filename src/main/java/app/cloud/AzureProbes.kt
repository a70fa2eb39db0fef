/*
 * Pairs each Azure resource area with the Management API request that lists resources of that
 * type, asking for one at a time. The list is built once, when the object is first used, by
 * calling probe for each area with an id, label, icon, path and API version. getProbePairs hands
 * back that same list, and AzureProvider keeps only the Probe half for getProbes.
 */
package app.cloud

import com.altatix.cloud.provider.Probe

/**
 * The areas a sign-in can read, each with the Azure request that lists its resources, asking for one at a time.
 */
object AzureProbes {

  /**
   * Thirteen areas, in this order, each pinning its own api-version. Resource groups is the one id
   * without a provider prefix, so its path sits straight under the subscription.
   */
  private val probePairs: List<Pair<Probe, String>> = listOf(
    probe("resourcegroups", "Resource groups", "azureresourcegroup", "resourcegroups", "2021-04-01"),
    probe(
      "Microsoft.Network/virtualNetworks", "Virtual networks", "azurevnet",
      "providers/Microsoft.Network/virtualNetworks", "2023-11-01",
    ),
    probe(
      "Microsoft.Web/sites", "App Service and Functions", "azureappservice",
      "providers/Microsoft.Web/sites", "2023-12-01",
    ),
    probe(
      "Microsoft.ContainerService/managedClusters", "AKS", "azureaks",
      "providers/Microsoft.ContainerService/managedClusters", "2024-05-01",
    ),
    probe(
      "Microsoft.App/containerApps", "Container Apps", "azurecontainerapps",
      "providers/Microsoft.App/containerApps", "2024-03-01",
    ),
    probe(
      "Microsoft.Storage/storageAccounts", "Storage accounts", "azurestorage",
      "providers/Microsoft.Storage/storageAccounts", "2023-05-01",
    ),
    probe(
      "Microsoft.Sql/servers", "SQL Database", "azuresql",
      "providers/Microsoft.Sql/servers", "2021-11-01",
    ),
    probe(
      "Microsoft.DBforPostgreSQL/flexibleServers", "PostgreSQL", "azurepostgresql",
      "providers/Microsoft.DBforPostgreSQL/flexibleServers", "2022-12-01",
    ),
    probe(
      "Microsoft.DocumentDB/databaseAccounts", "Cosmos DB", "azurecosmosdb",
      "providers/Microsoft.DocumentDB/databaseAccounts", "2024-05-15",
    ),
    probe(
      "Microsoft.Cache/redis", "Cache for Redis", "azureredis",
      "providers/Microsoft.Cache/redis", "2024-03-01",
    ),
    probe(
      "Microsoft.ServiceBus/namespaces", "Service Bus", "azureservicebus",
      "providers/Microsoft.ServiceBus/namespaces", "2021-11-01",
    ),
    probe(
      "Microsoft.KeyVault/vaults", "Key Vault", "azurekeyvault",
      "providers/Microsoft.KeyVault/vaults", "2023-07-01",
    ),
    probe(
      "Microsoft.OperationalInsights/workspaces", "Log Analytics", "azuremonitor",
      "providers/Microsoft.OperationalInsights/workspaces", "2023-09-01",
    ),
  )

  /** Every probe paired with the Azure request that asks for its resources, the placeholders still set. */
  fun getProbePairs(): List<Pair<Probe, String>> = probePairs

  /**
   * For Key Vault the URL becomes
   * .../subscriptions/{s}/providers/Microsoft.KeyVault/vaults?api-version=2023-07-01&%24top=1,
   * with {s} left unreplaced. The dollar of $top is percent-encoded because a bare $top in a
   * Kotlin string would be read as a template.
   */
  private fun probe(
    id: String,
    label: String,
    icon: String,
    resourcePath: String,
    version: String,
  ): Pair<Probe, String> = Pair(
    Probe(id, label, icon, "GET $id", false),
    "https://management.azure.com/subscriptions/{s}/$resourcePath?api-version=$version&%24top=1",
  )
}
