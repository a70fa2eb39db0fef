package com.altatix.cloud.kube

import app.cloud.ApiStatusException
import app.cloud.KubeKinds
import app.cloud.PortForward
import app.cloud.ResourceDescriber
import app.ResourceItems
import com.altatix.client.response.kube.KubeListResponse
import io.fabric8.kubernetes.api.model.GenericKubernetesResource
import io.fabric8.kubernetes.client.KubernetesClient
import io.fabric8.kubernetes.client.LocalPortForward
import io.fabric8.kubernetes.client.informers.SharedIndexInformer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

class DefaultKubeManager {
    /**
     * An open port-forward. [localPort] is read when the handle is created; [isOpen] reflects the
     * live tunnel and [close] releases it.
     */
    class PortForwardHandle(private val forward: LocalPortForward) : PortForward {
        override val localPort: Int = forward.localPort
        override val isOpen: Boolean
            get() = forward.isAlive && !forward.errorOccurred()

        override fun close() = forward.close()
    }

    /**
     * Lists the resources of a kind, sends them, then watches them with an informer until the
     * channel is closed. A failure to connect or list is sent as a refusal instead.
     */
    private suspend fun ProducerScope<KubeListResponse>.produce(
        kindId: String,
        namespace: String,
        contextId: String?,
        name: String?,
    ) {
        // An unknown kind is thrown as a 400 before any connection is tried, so it is never sent
        // as a refusal.
        val kind = KubeKinds.findKind(kindId)
            ?: throw ApiStatusException(
                400,
                "There is no kind $kindId here: ${KubeKinds.getKinds().joinToString { it.id }}.",
            )
        val client: KubernetesClient
        val items: List<GenericKubernetesResource>?
        try {
            client = clientOf(namespace, contextId)
            // runInterruptible lets cancelling the collector interrupt the blocking list call.
            items = runInterruptible(Dispatchers.IO) {
                genericOperationOf(client, kind, name).list().items
            }
        } catch (e: Exception) {
            val refusal = runInterruptible(Dispatchers.IO) {
                refusalOf(e, namespace, contextId)
            }
            send(
                KubeListResponse(
                    namespace = namespace,
                    kind = kind.id,
                    name = name,
                    error = refusal.message,
                    reason = refusal.status,
                    identity = refusal.identity,
                    timestamp = clockOf().toLong(),
                ),
            )
            // Keeps the stream open after the refusal until the consumer closes it, so the refusal
            // is the only message.
            awaitClose { }
            return
        }

        val transform = { list: List<GenericKubernetesResource> ->
            list
                .map { item -> ResourceItems.toItem(kind, ResourceDescriber.toResourceMap(item)) }
                .sortedWith(comparatorOf(kind))
        }
        // The catch branch always returns, so items is assigned here.
        var current = transform(items!!)
        send(
            KubeListResponse(
                namespace = namespace,
                kind = kind.id,
                name = name,
                items = current,
                timestamp = clockOf().toLong(),
            ),
        )

        // CONFLATED collapses a burst of informer events into one pending signal. Nothing is lost
        // because each pass reads the whole store.
        val channel = Channel<Unit>(Channel.CONFLATED)
        val informer: SharedIndexInformer<GenericKubernetesResource> =
            genericOperationOf(client, kind, name).runnableInformer(0L)
        informer.addEventHandler(ChannelEventHandler(channel))
        informer.start()
        // Each informer signal re-reads the cache and sends the new item list.
        val job: Job = launch {
            for (ignored in channel) {
                // Each message is a full sorted snapshot from the cache, not a single event.
                current = transform(informer.store.list())
                send(
                    KubeListResponse(
                        namespace = namespace,
                        kind = kind.id,
                        name = name,
                        items = current,
                        timestamp = clockOf().toLong(),
                    ),
                )
            }
        }
        awaitClose {
            // Stops the sender loop before the informer it reads from is closed.
            job.cancel()
            informer.close()
        }
    }
}
