package app.cloud

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.provider.BrowseCall
import com.altatix.cloud.provider.BrowseResult
import software.amazon.awssdk.services.route53.Route53Client

/**
 * Drill-down into a hosted zone's record sets: one level in the provider-neutral
 * tree. Route 53's three-part cursor is carried through the opaque `next` token.
 * `id` is the hosted-zone id (`/hostedzone/Z…` or bare `Z…`).
 */
internal object Route53Browser {

    fun browse(
        client: Route53Client,
        call: BrowseCall,
        report: (String) -> Unit
    ): BrowseResult {
        // Both "/hostedzone/Z1" and "Z1" become "Z1", since removePrefix leaves a bare id
        // unchanged.
        val zoneId = call.id.removePrefix("/hostedzone/")

        // ListResourceRecordSets is an opaque cursor of up to three components
        // (nextRecordName/Type/Identifier). Carry it through next, NUL-delimited.
        val parts = call.next?.split("\u0000")
        // On the first page next is null, so no start values are set and listing begins at the top
        // of the zone.
        val startName = parts?.getOrNull(0)
        val startType = parts?.getOrNull(1)
        val startIdentifier = parts?.getOrNull(2)

        report("route53:ListResourceRecordSets")
        val response = client.listResourceRecordSets {
            it.hostedZoneId(zoneId)
                .maxItems("300")
                .apply {
                    startName?.let { recordName -> startRecordName(recordName) }
                    startType?.let { recordType -> startRecordType(recordType) }
                    // An empty third part means the record had no set identifier, so none is sent.
                    if (!startIdentifier.isNullOrEmpty()) startRecordIdentifier(startIdentifier)
                }
        }

        val records = response.resourceRecordSets().map { set ->
            val name = set.name()
            // Alias records show their target instead of values, and plain values are joined with
            // ", ".
            val value = set.aliasTarget()?.let { "alias → ${it.dnsName()}" }
                ?: set.resourceRecords().joinToString { it.value() }
            CloudResourceResponse(
                id = name + "|" + set.typeAsString() + "|" + (set.setIdentifier() ?: ""),
                name = name,
                kind = "${set.typeAsString()} record",
                region = "global",
                state = null,
                details = ResourceFormatter.toNonBlankMap(
                    "value" to value,
                    "ttl" to set.ttl(),
                    "routing" to set.setIdentifier()
                )
            )
        }

        // For example, name "a.example.com.", type "A" and no identifier encode as three
        // NUL-separated parts with an empty last part.
        val nextToken = if (response.isTruncated() == true) {
            listOf(
                response.nextRecordName(),
                response.nextRecordTypeAsString(),
                response.nextRecordIdentifier() ?: ""
            ).joinToString("\u0000")
        } else null

        return BrowseResult(entries = records, next = nextToken)
    }
}
