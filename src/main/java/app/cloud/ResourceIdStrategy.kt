/*
 * Each variant turns a resource's physical ID and logical name into one identifier string; only
 * ApplicationLoadBalancer can return null.
 */
package app.cloud

sealed interface ResourceIdStrategy {

    fun resolve(physicalId: String, logicalName: String): String?

    data object ById : ResourceIdStrategy {

        override fun resolve(physicalId: String, logicalName: String): String = physicalId
    }

    data object ByName : ResourceIdStrategy {

        override fun resolve(physicalId: String, logicalName: String): String = logicalName
    }

    data object EcsServices : ResourceIdStrategy {

        override fun resolve(physicalId: String, logicalName: String): String = logicalName + "/*"
    }

    data object ApplicationLoadBalancer : ResourceIdStrategy {

        override fun resolve(physicalId: String, logicalName: String): String? {
            // A missing delimiter gives an empty string and therefore null; for example
            // "x:loadbalancer/app/web/1" gives "app/web/1", while "x:loadbalancer/net/db/2" gives
            // null.
            val resourceId = physicalId.substringAfter(":loadbalancer/", "")
            return resourceId.takeIf { it.startsWith("app/") }
        }
    }
}
