package app.cloud

import com.altatix.cloud.usage.TaggedResource
import software.amazon.awssdk.services.resourcegroupstaggingapi.ResourceGroupsTaggingApiClient

object TaggedResourceFinder {

    /**
     * Every tagged resource the client returns, page by page, each tagged with [region].
     * [onProgress] is told of every page's call.
     */
    fun findTaggedResources(
        client: ResourceGroupsTaggingApiClient,
        region: String,
        onProgress: (String) -> Unit,
    ): List<TaggedResource> {
        val result = mutableListOf<TaggedResource>()
        // Each page is requested only when forEach reaches it, with up to 100 resources per page.
        client.getResourcesPaginator { it.resourcesPerPage(100) }.forEach {
            // This is reported once per page call, including a page that holds no mappings.
            onProgress("tag:GetResources")
            for (mapping in it.resourceTagMappingList()) {
                result += TaggedResource(
                    arn = mapping.resourceARN(),
                    region = region,
                    tags = mapping.tags().associate { tag -> tag.key() to tag.value() },
                )
            }
        }
        return result
    }
}
