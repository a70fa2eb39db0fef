/*
 * Serves a generic read call in order: lowercase the service, require an operation, then ask
 * OperationPolicy for a refusal before any AWS client is made. A missing service or operation
 * becomes a CodedException with status 400, and a refusal one with 403. An allowed call gets a
 * client for its region and runs through AwsErrorMapper.
 */
package app.cloud

import com.altatix.cloud.provider.ReadCall
import com.altatix.cloud.provider.ReadResult
import com.altatix.cloud.provider.aws.AwsReader
import java.util.Locale

/**
 * Runs the generic cloud reader: checks the service and operation against
 * [OperationPolicy], then reads through an AWS client for the call's region.
 */
class CloudReader(
    private val clientFactory: AwsClientCache,
    private val defaultRegion: String,
) : ReadOperation {
    override fun read(call: ReadCall): ReadResult {
        val service = call.service?.lowercase(Locale.ROOT)
            ?: throw CodedException(
                400,
                "Say which AWS service: ${OperationPolicy.serviceNames.joinToString()}.",
            )
        val operation = call.operation
            ?: throw CodedException(
                400,
                "Say which operation, as the API names it: DescribeDBInstances.",
            )
        OperationPolicy.refusal(service, operation)?.let { reason ->
            throw CodedException(403, reason)
        }
        // A call without a region falls back to the region given at construction.
        val region = call.region ?: defaultRegion
        return AwsErrorMapper.runOrRethrow { readWithClient(service, region, operation, call) }
    }

    private fun readWithClient(service: String, region: String, operation: String, call: ReadCall): ReadResult {
        val client = clientFactory.getServiceClient(service, region)
        val answer = AwsReader.invokeOperation(client, operation, call.params, call.next)
        // The result is labelled service:operation, such as rds:DescribeDBInstances, and carries
        // the reader's value, next-page marker and hidden field.
        return ReadResult("$service:$operation", answer.value, answer.next, answer.hidden)
    }
}
