/*
 * Keeps a fixed catalogue of fifteen Kubernetes kinds, each with an id, a plural name, an API
 * version, a kind name, a namespaced flag and a category. getKinds returns the whole catalogue in
 * declared order, and findKind resolves one entry by id or by kind name.
 */
package app.cloud

import com.altatix.cloud.kube.KubeKind

/**
 * The fixed set of Kubernetes kinds, looked up by id or by kind name.
 */
object KubeKinds {
    /**
     * Entries of a category sit together, and only nodes and namespaces are cluster-scoped
     * (namespaced = false).
     */
    private val kinds = listOf(
        KubeKind("pods", "Pods", "v1", "Pod", namespaced = true, category = "Workloads"),
        KubeKind("deployments", "Deployments", "apps/v1", "Deployment", namespaced = true, category = "Workloads"),
        KubeKind("statefulsets", "StatefulSets", "apps/v1", "StatefulSet", namespaced = true, category = "Workloads"),
        KubeKind("daemonsets", "DaemonSets", "apps/v1", "DaemonSet", namespaced = true, category = "Workloads"),
        KubeKind("jobs", "Jobs", "batch/v1", "Job", namespaced = true, category = "Workloads"),
        KubeKind("cronjobs", "CronJobs", "batch/v1", "CronJob", namespaced = true, category = "Workloads"),
        KubeKind("horizontalpodautoscalers", "Autoscalers", "autoscaling/v2", "HorizontalPodAutoscaler", namespaced = true, category = "Workloads"),
        KubeKind("services", "Services", "v1", "Service", namespaced = true, category = "Network"),
        KubeKind("ingresses", "Ingresses", "networking.k8s.io/v1", "Ingress", namespaced = true, category = "Network"),
        KubeKind("configmaps", "ConfigMaps", "v1", "ConfigMap", namespaced = true, category = "Config"),
        KubeKind("secrets", "Secrets", "v1", "Secret", namespaced = true, category = "Config"),
        KubeKind("persistentvolumeclaims", "Volume claims", "v1", "PersistentVolumeClaim", namespaced = true, category = "Storage"),
        KubeKind("nodes", "Nodes", "v1", "Node", namespaced = false, category = "Cluster"),
        KubeKind("namespaces", "Namespaces", "v1", "Namespace", namespaced = false, category = "Cluster"),
        KubeKind("events", "Events", "v1", "Event", namespaced = true, category = "Cluster"),
    )

    /**
     * Returns the same read-only list on every call, in declared order.
     */
    fun getKinds(): List<KubeKind> = kinds

    /**
     * The id must match exactly, but the kind name matches in any case: "pod" finds Pods through
     * its kind, while "Pods" matches neither field and gives null.
     */
    fun findKind(id: String): KubeKind? =
        kinds.firstOrNull { it.id == id || it.kind.equals(id, ignoreCase = true) }
}
