/*
 * Lists what can invoke or route to one Lambda function (its event-source mappings, function URL
 * configs and aliases) as provider-neutral CloudResourceResponse rows. A single browse call runs
 * three paginated list operations in turn against the same function name. Each fetched page is
 * announced through report with its API action name. All rows come back in one BrowseResult with
 * no continuation token, so the caller never has to page.
 */
package app.cloud

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.provider.BrowseCall
import com.altatix.cloud.provider.BrowseResult
import software.amazon.awssdk.services.lambda.LambdaClient

/**
 * Drill-down browser that reveals a function's invoke paths and version/alias
 * routing: event-source mappings, public function URLs, and aliases.
 */
internal object LambdaBrowser {

    /**
     * An exception from any of the three list calls escapes this method, and any rows already
     * gathered are dropped.
     */
    fun browse(
        client: LambdaClient,
        call: BrowseCall,
        report: (String) -> Unit
    ): BrowseResult {
        // Fall back to the id when no name is given.
        val functionName = call.name ?: call.id

        // Event-source mappings, read across all pages.
        val triggers = buildList {
            // The paginator fetches pages lazily while forEach walks them, so report fires once
            // for each page actually fetched. For example, three pages of mappings produce three
            // reports.
            client.listEventSourceMappingsPaginator { it.functionName(functionName) }.forEach { r ->
                report("lambda:ListEventSourceMappings")
                // When shortArn returns null for the source ARN, the row is named by the mapping
                // UUID instead.
                r.eventSourceMappings().forEach { m ->
                    add(CloudResourceResponse(
                        id = m.uuid(),
                        name = ResourceFormatter.shortArn(m.eventSourceArn()) ?: m.uuid(),
                        kind = "trigger",
                        region = call.region,
                        state = m.state(),
                        details = ResourceFormatter.toNonBlankMap(
                            "source" to m.eventSourceArn(),
                            "batch" to m.batchSize(),
                            "lastResult" to m.lastProcessingResult(),
                            "modified" to m.lastModified()
                        )
                    ))
                }
            }
        }

        // Aliases, read across all pages.
        val aliases = buildList {
            client.listAliasesPaginator { it.functionName(functionName) }.forEach { r ->
                report("lambda:ListAliases")
                // An alias row has no state, and its ARN serves as the row id.
                r.aliases().forEach { a ->
                    add(CloudResourceResponse(
                        id = a.aliasArn(),
                        name = a.name(),
                        kind = "alias",
                        region = call.region,
                        state = null,
                        details = ResourceFormatter.toNonBlankMap(
                            "version" to a.functionVersion(),
                            "description" to a.description()
                        )
                    ))
                }
            }
        }

        // Public function URLs — auto-paged by the SDK's *Paginator (one rows list).
        val urls = buildList {
            client.listFunctionUrlConfigsPaginator { it.functionName(functionName) }.forEach { r ->
                report("lambda:ListFunctionUrlConfigs")
                // The URL string is used as both id and name, and only the auth type is kept in
                // details.
                r.functionUrlConfigs().forEach { u ->
                    add(CloudResourceResponse(
                        id = u.functionUrl(),
                        name = u.functionUrl(),
                        kind = "function URL",
                        region = call.region,
                        state = null,
                        details = ResourceFormatter.toNonBlankMap("auth" to u.authTypeAsString())
                    ))
                }
            }
        }

        // Rows are ordered triggers, then URLs, then aliases, which differs from the fetch order.
        return BrowseResult(entries = triggers + urls + aliases)
    }
}
