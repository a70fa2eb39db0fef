/*
 * Lists the images of one ECR repository as generic cloud resource entries, one page per call.
 * browse resolves the repository name, reports the API action through onCall, runs DescribeImages,
 * sorts the page newest-pushed first and maps each image to a CloudResourceResponse. The
 * response's next token is returned so the caller can ask for the following page, which
 * configureRequest passes back to the service.
 */
package app.cloud

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.provider.BrowseCall
import com.altatix.cloud.provider.BrowseResult
import software.amazon.awssdk.services.ecr.EcrClient
import software.amazon.awssdk.services.ecr.model.DescribeImagesRequest

object EcrImageBrowser {
    fun browse(client: EcrClient, call: BrowseCall, onCall: (String) -> Unit): BrowseResult {
        // Uses the call's name first, then the shortArn of the id when that is not null, and
        // finally the raw id.
        val repositoryName = call.name ?: ResourceFormatter.shortArn(call.id) ?: call.id
        // This runs before the request, so the action is reported even if the request throws.
        onCall("ecr:DescribeImages")
        val response = client.describeImages { configureRequest(repositoryName, call, it) }
        // Sorting covers only the images in this page, not the whole repository.
        val images = response.imageDetails()
            .sortedWith(ImagePushedComparator())
            .map { image ->
                val digest = image.imageDigest()
                val tags = image.imageTags()
                // Tags are joined with ", ", so tags latest and v2 give "latest, v2". An untagged
                // image is named by its digest. Severity counts such as CRITICAL=2 become "2
                // critical".
                CloudResourceResponse(
                    id = digest,
                    name = tags.joinToString().ifEmpty { digest },
                    kind = "image",
                    region = call.region,
                    state = image.imageScanStatus()?.statusAsString(),
                    details = ResourceFormatter.toNonBlankMap(
                        "pushed" to image.imagePushedAt(),
                        "size" to ResourceFormatter.formatBytes(image.imageSizeInBytes()),
                        "lastPulled" to image.lastRecordedPullTime(),
                        "findings" to image.imageScanFindingsSummary()?.findingSeverityCountsAsStrings()
                            ?.entries?.joinToString { (key, value) -> "$value ${key.lowercase()}" }
                    )
                )
            }
        return BrowseResult(entries = images, next = response.nextToken())
    }

    private fun configureRequest(repositoryName: String, call: BrowseCall, builder: DescribeImagesRequest.Builder) {
        builder.repositoryName(repositoryName).maxResults(100)
        // The token is set only when the caller sent one, so a call without it starts at the first
        // page.
        call.next?.let(builder::nextToken)
    }
}
