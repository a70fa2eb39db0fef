/*
 * Bridges a fabric8 informer to a coroutine: each add, update or delete sends a Unit signal to the
 * channel, with no object data. The receiver then re-reads the informer's store, so the signal
 * only needs to arrive, not to match one event.
 */
package com.altatix.cloud.kube

import io.fabric8.kubernetes.api.model.GenericKubernetesResource
import io.fabric8.kubernetes.client.informers.ResourceEventHandler
import kotlinx.coroutines.channels.Channel

/** Signals [channel] on every informer event; the receiver re-reads the informer's store. */
class ChannelEventHandler(private val channel: Channel<Unit>) : ResourceEventHandler<GenericKubernetesResource> {
    override fun onAdd(obj: GenericKubernetesResource) {
        // trySend never blocks the informer thread; if the channel cannot take the signal it is
        // dropped, and the receiver still re-reads the whole store.
        channel.trySend(Unit)
    }

    override fun onUpdate(oldObj: GenericKubernetesResource, newObj: GenericKubernetesResource) {
        channel.trySend(Unit)
    }

    override fun onDelete(obj: GenericKubernetesResource, deletedFinalStateUnknown: Boolean) {
        // A delete whose final state is unknown is signalled the same way as any other.
        channel.trySend(Unit)
    }
}
