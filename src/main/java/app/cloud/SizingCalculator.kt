package app.cloud

import com.altatix.cloud.usage.PriceAsk
import com.altatix.cloud.usage.PulledResource
import com.altatix.cloud.usage.Sizing

/**
 * Builds the per-resource sizing map the pricing lookup runs off.
 *
 * ElastiCache *replication groups* carry no engine of their own and their
 * node count lives on their member cache clusters, so these are aggregated
 * via the clusters grouped by (region, replication group).
 */
internal object SizingCalculator {

    /** Build the per-resource sizing map, keyed by (region, resource id). The
     *  four supported kinds carry sizing + region metadata:
     *    - RDS instance: kind="DB instance", details["class"], details["engine"], details["multiAZ"]
     *    - EC2 instance: kind="EC2 instance", details["type"]
     *    - ElastiCache cache cluster: kind="cache cluster", details["nodeType"]
     *      + details["engine"] + details["nodes"]
     *    - ElastiCache replication group: kind="replication group", details["nodeType"]
     *      + node count and engine taken from the pulled cache clusters whose
     *      details["replicationGroup"] matches the group name
     *  A price ask is only attached when the region (and, where needed, the
     *  engine) is known. */
    fun buildSizings(
        pulledResources: List<PulledResource>
    ): Map<Pair<String?, String?>, Sizing> {
        // Grouped before the main pass so each replication group reads its members by key rather
        // than rescanning every pulled resource.
        val clusters = pulledResources.filter {
            it.service == "elasticache" && it.resource.kind == "cache cluster"
        }
        // Region is part of the key, so a same-named group in another region does not collect
        // these clusters.
        val clustersByGroup = clusters.groupBy {
            it.resource.region to it.resource.details["replicationGroup"]
        }
        return pulledResources
            .mapNotNull { r ->
                val sizing = when {
                    r.service == "rds" && r.resource.kind == "DB instance" -> {
                        // A DB instance with no class is dropped entirely rather than sized
                        // without a price.
                        val cls = r.resource.details["class"] ?: return@mapNotNull null
                        val engine = toRdsEngineName(r.resource.details["engine"])
                        Sizing(
                            cls,
                            1,
                            r.resource.region?.let { region ->
                                engine?.let {
                                    // Multi-AZ is set only for the exact string "true".
                                    PriceAsk("rds", region, cls, it, r.resource.details["multiAZ"] == "true")
                                }
                            }
                        )
                    }

                    r.service == "ec2" && r.resource.kind == "EC2 instance" -> {
                        val type = r.resource.details["type"] ?: return@mapNotNull null
                        Sizing(
                            type,
                            1,
                            r.resource.region?.let { PriceAsk("ec2", it, type) }
                        )
                    }

                    r.service == "elasticache" && r.resource.kind == "replication group" -> {
                        val nodeType = r.resource.details["nodeType"] ?: return@mapNotNull null
                        // Members are matched on the group's name, not its id.
                        val members = clustersByGroup[r.resource.region to r.resource.name].orEmpty()
                        // Sum of the member clusters' nodes; without members, fall
                        // back to the group's own "members" count.
                        val deploymentConfigured = members.sumOf { it.resource.details["nodes"]?.toIntOrNull() ?: 1 }
                        // Missing or unparsable member node counts count as 1, e.g. nodes "2",
                        // absent and "3" give 6. With no members the sum is 0, so the group's
                        // "members" detail is used, then 1.
                        val configured = deploymentConfigured.takeIf { it > 0 }
                            ?: r.resource.details["members"]?.toIntOrNull()
                            ?: 1
                        // The engine comes from the first member with a recognised engine. With
                        // none, the sizing is kept but carries no price ask.
                        val engine = members.firstNotNullOfOrNull { c -> toCacheEngineName(c.resource.details["engine"]) }
                        Sizing(
                            nodeType,
                            configured,
                            r.resource.region?.let { region ->
                                engine?.let { PriceAsk("elasticache", region, nodeType, it) }
                            }
                        )
                    }

                    r.service == "elasticache" && r.resource.kind == "cache cluster" -> {
                        val nodeType = r.resource.details["nodeType"] ?: return@mapNotNull null
                        val engine = toCacheEngineName(r.resource.details["engine"])
                        val nodes = r.resource.details["nodes"]?.toIntOrNull() ?: 1
                        Sizing(
                            nodeType,
                            nodes,
                            r.resource.region?.let { region ->
                                engine?.let { PriceAsk("elasticache", region, nodeType, it) }
                            }
                        )
                    }

                    else -> return@mapNotNull null
                }
                // If two resources share (region, id), toMap keeps the later one.
                Pair(r.resource.region, r.resource.id) to sizing
            }
            .toMap()
    }

    /** Normalize a cloud-metadata RDS engine to the AWS price-list name.
     *  Only the engine token before the first space is considered, so both a
     *  bare token (`aurora-postgresql`) and a versioned one (`aurora-postgresql 17.4`) match. */
    fun toRdsEngineName(engine: String?): String? = when (engine?.substringBefore(' ')) {
        "mysql" -> "MySQL"
        "mariadb" -> "MariaDB"
        "postgres" -> "PostgreSQL"
        "aurora-mysql", "aurora" -> "Aurora MySQL"
        "aurora-postgresql" -> "Aurora PostgreSQL"
        else -> null
    }

    /** Normalize a cloud-metadata cache-cluster engine to the AWS catalog name.
     *  Handles both bare (`valkey`, `redis`) and version-suffixed (`valkey 8.0.0`)
     *  spellings. */
    fun toCacheEngineName(engine: String?): String? {
        // A null engine gives null, so the caller attaches no price ask.
        val head = engine?.substringBefore(' ') ?: return null
        return when (head) {
            "valkey" -> "Valkey"
            "redis" -> "Redis"
            "memcached" -> "Memcached"
            else -> null
        }
    }
}
