package app.cloud

/**
 * Where a [com.altatix.cloud.metrics.Signal] is read from: one provider's metric description
 * (AwsMetric, GcpMetric, AzureMetric). Each provider's reader picks out its own kind.
 */
interface MetricSource
