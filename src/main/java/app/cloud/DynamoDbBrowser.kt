/*
 * Describes one DynamoDB table and turns its secondary indexes into browsable child entries. Each
 * AWS call is announced through report before it is made. A DescribeTable failure propagates out
 * of browse, while any failure reading point-in-time recovery only leaves that detail empty. Table
 * facts go into the result's details map, and the global indexes followed by the local ones become
 * its entries.
 */
package app.cloud

import com.altatix.cloud.provider.BrowseCall
import com.altatix.cloud.provider.BrowseResult
import com.altatix.client.response.cloud.CloudResourceResponse
import software.amazon.awssdk.services.dynamodb.DynamoDbClient
import software.amazon.awssdk.services.dynamodb.model.KeySchemaElement

/**
 * Describes a DynamoDB table and lists its global and local secondary
 * indexes as resources beneath it.
 */
object DynamoDbBrowser {

    fun browse(client: DynamoDbClient, call: BrowseCall, report: (String) -> Unit): BrowseResult {
        // The table is looked up by call.name when present, otherwise by call.id.
        val tableName = call.name ?: call.id

        report("dynamodb:DescribeTable")
        val table = client.describeTable { it.tableName(tableName) }.table()

        // Point-in-time recovery status; null when it cannot be read.
        report("dynamodb:DescribeContinuousBackups")
        // runCatching turns any exception from this second call into a null status, so a table
        // whose backups cannot be read still browses.
        val pitr = runCatching {
            client.describeContinuousBackups { it.tableName(tableName) }
                .continuousBackupsDescription()
                ?.pointInTimeRecoveryDescription()
                ?.pointInTimeRecoveryStatusAsString()
        }.getOrNull()

        // Capacity is shown only when read units exceed zero: 5 and 5 give "5 read, 5 write",
        // while a table reporting 0 read units gives null.
        val capacity = table.provisionedThroughput()
            ?.takeIf { (it.readCapacityUnits() ?: 0L) > 0L }
            ?.let { "${it.readCapacityUnits()} read, ${it.writeCapacityUnits()} write" }

        // The view type is kept only when streamEnabled is exactly true; false or null leaves
        // stream null.
        val stream = table.streamSpecification()
            ?.takeIf { it.streamEnabled() == true }
            ?.streamViewTypeAsString()

        // A missing billing summary is reported as "PROVISIONED".
        val data = ResourceFormatter.toNonBlankMap(
            "status" to table.tableStatusAsString(),
            "keys" to formatKeySchema(table.keySchema()),
            "items" to table.itemCount(),
            "size" to ResourceFormatter.formatBytes(table.tableSizeBytes()),
            "billing" to (table.billingModeSummary()?.billingModeAsString() ?: "PROVISIONED"),
            "capacity" to capacity,
            "pointInTimeRecovery" to pitr,
            "stream" to stream,
            "deletionProtection" to table.deletionProtectionEnabled(),
            "encryption" to table.sseDescription()?.sseTypeAsString(),
            "created" to table.creationDateTime()
        )

        // Each index id is its ARN, falling back to its name. Global indexes take their state from
        // the index status, local ones get a null state, and "scope" records which list each came
        // from.
        val indexes = table.globalSecondaryIndexes().map { index ->
            CloudResourceResponse(
                id = index.indexArn() ?: index.indexName(),
                name = index.indexName(),
                kind = "index",
                region = call.region,
                state = index.indexStatusAsString(),
                details = ResourceFormatter.toNonBlankMap(
                    "keys" to formatKeySchema(index.keySchema()),
                    "items" to index.itemCount(),
                    "size" to ResourceFormatter.formatBytes(index.indexSizeBytes()),
                    "scope" to "global"
                )
            )
        } + table.localSecondaryIndexes().map { index ->
            CloudResourceResponse(
                id = index.indexArn() ?: index.indexName(),
                name = index.indexName(),
                kind = "index",
                region = call.region,
                state = null,
                details = ResourceFormatter.toNonBlankMap(
                    "keys" to formatKeySchema(index.keySchema()),
                    "items" to index.itemCount(),
                    "size" to ResourceFormatter.formatBytes(index.indexSizeBytes()),
                    "scope" to "local"
                )
            )
        }

        return BrowseResult(entries = indexes, details = data)
    }

    /**
     * Joins with the default ", " separator, lowercasing each key type: HASH on pk and RANGE on sk
     * give "pk (hash), sk (range)".
     */
    private fun formatKeySchema(keys: List<KeySchemaElement>): String =
        keys.joinToString { "${it.attributeName()} (${it.keyTypeAsString().lowercase()})" }
}
