/*
 * Supplies bills through a Cost Explorer client got from AwsClientCache for ce in us-east-1,
 * leaving paging and forecasting to BillFetcher and error mapping to AwsErrorMapper.
 */
package app.cloud

import com.altatix.cloud.usage.Bill
import java.time.LocalDate
import software.amazon.awssdk.services.costexplorer.CostExplorerClient

class CostBillSource(private val clientFactory: AwsClientCache) : BillOperation {
    override fun getOperation(): String = "ce:GetCostAndUsage"

    override fun bill(from: LocalDate, until: LocalDate, progress: (String) -> Unit): Bill = AwsErrorMapper.runOrRethrow {
        val client = clientFactory.getOrCreateClient("ce", "us-east-1") { CostExplorerClient.builder() }
        BillFetcher.fetchBill(client, from, until, progress)
    }
}
