package app.cloud;

import com.altatix.client.observability.KubeTraceBackend;
import com.altatix.client.observability.KubeTracingDiagnosis;
import com.altatix.client.request.kube.KubeAddEksRequest;
import com.altatix.client.request.kube.KubeDescribeRequest;
import com.altatix.client.request.kube.KubeLogsRequest;
import com.altatix.client.response.cloud.CloudLogsResponse;
import com.altatix.client.response.kube.KubeContextResponse;
import com.altatix.client.response.kube.KubeDescribeResponse;
import com.altatix.client.response.kube.KubeListResponse;
import com.altatix.cloud.kube.KubeLogLine;

import java.util.List;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Kubernetes operations: contexts, resources, logs, tracing and port-forwarding.
 */
public interface KubeService {

    /** Contexts known to the local kubeconfig. */
    Object listContexts(Continuation<? super List<KubeContextResponse>> $completion);

    /** Resources on the cluster, streamed as they are listed. */
    Flow<KubeListResponse> streamResources(String context, String kind, String namespace, String profile);

    /** Describe of one live Kubernetes object. */
    Object describeResource(KubeDescribeRequest request, Continuation<? super KubeDescribeResponse> $completion);

    /** Adds EKS clusters to the kubeconfig and returns the resulting contexts. */
    Object addEksCluster(KubeAddEksRequest request, Continuation<? super List<KubeContextResponse>> $completion);

    /** Pod logs for one request. */
    Object fetchLogs(KubeLogsRequest request, Continuation<? super CloudLogsResponse> $completion);

    /** Streams new pod log lines (the last {@code tail} first, then follows); cancel the collector to stop. */
    Flow<List<KubeLogLine>> streamLogs(String context, String namespace, String pod, String container, int tail, String profile);

    /** Trace backends detected in the cluster. */
    Object listTraceBackends(String context, String profile, Continuation<? super List<KubeTraceBackend>> $completion);

    /** Opens a port-forwarding session. */
    Object openPortForward(String context, String profile, String namespace, String service, int port, Continuation<? super PortForward> $completion);

    /** Diagnoses why traces for the workload {@code kind}/{@code name} (or all, when both are null) may not reach the backend. */
    Object diagnoseTracing(String context, String profile, String namespace, String kind, String name, Continuation<? super KubeTracingDiagnosis> $completion);
}
