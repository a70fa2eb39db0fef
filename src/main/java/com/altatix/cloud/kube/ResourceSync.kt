/*
 * Turns change ticks into deduplicated list snapshots: each tick waits out a debounce, is skipped
 * while the informer is unsynced, maps the store's items, and sends a response only when the
 * result differs from the caller-held last result.
 */
package com.altatix.cloud.kube

import com.altatix.client.response.kube.KubeListResponse
import com.altatix.client.response.kube.KubeObjectResponse
import io.fabric8.kubernetes.api.model.GenericKubernetesResource
import io.fabric8.kubernetes.client.informers.SharedIndexInformer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.delay

/** Debounces change ticks, then sends the informer's current list only when it differs from the last one sent. */
internal suspend fun runSync(
    tickChannel: Channel<Unit>,
    informer: SharedIndexInformer<GenericKubernetesResource>,
    transform: (List<GenericKubernetesResource>) -> List<KubeObjectResponse>,
    lastResult: Ref.ObjectRef<List<KubeObjectResponse>?>,
    producer: ProducerScope<KubeListResponse>,
    namespace: String,
    kind: KubeKind,
    resourceName: String,
    manager: DefaultKubeManager,
): Unit {
    // The loop ends when tickChannel closes.
    for (tick in tickChannel) {
        delay(SYNC_DEBOUNCE_MS)
        // Drops at most one tick queued during the wait, so two quick ticks cause one sync.
        tickChannel.tryReceive()
        if (!informer.hasSynced()) continue
        val items = transform(informer.store.list())
        // Compared with equals, so a tick that leaves the mapped list unchanged sends nothing.
        if (items == lastResult.element) continue
        lastResult.element = items
        producer.send(
            KubeListResponse(
                namespace = namespace,
                kind = kind.id,
                name = resourceName,
                items = items,
                timestamp = manager.now(),
            ),
        )
    }
}

private const val SYNC_DEBOUNCE_MS = 300L
