/*
 * Lists one page of an S3 bucket under a key prefix and turns each common prefix into a folder
 * entry and each object into an object entry, both named relative to that prefix. splitLocation
 * resolves the bucket and prefix from the call before anything is requested. Progress is reported
 * through onStep before each S3 request. On a bucket's first page, five settings lookups run
 * through guardedCall, so a failing lookup drops only its own field. The returned continuation
 * token is what a caller passes back as call.next for the following page.
 */
package app.cloud

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.provider.BrowseCall
import com.altatix.cloud.provider.BrowseResult
import software.amazon.awssdk.services.s3.S3Client

/**
 * Read-only S3 browser: lists objects and folders (common prefixes) under a key prefix.
 *
 * The first page of a bucket also carries the bucket's settings.
 */
internal object S3Browser {
    fun browse(client: S3Client, call: BrowseCall, onStep: (String) -> Unit): BrowseResult {
        val (bucket, prefix) = splitLocation(call)
        onStep("s3:ListObjectsV2")
        val resp = client.listObjectsV2 { request ->
            request.buildListRequest(
                bucket = bucket,
                prefix = prefix,
                call = call
            )
        }
        // With prefix "logs/" and common prefix "logs/app/", the name is "app/"; the trailing
        // slash stays because the delimiter is "/".
        val folders = resp.commonPrefixes().map { commonPrefix ->
            val key = commonPrefix.prefix()
            CloudResourceResponse(
                id = "s3://$bucket/$key",
                name = key.removePrefix(prefix),
                kind = "folder",
                region = call.region,
                details = ResourceFormatter.toNonBlankMap("bucket" to bucket)
            )
        }
        val objects = resp.contents()
            .filter { it.key() != prefix } // the prefix's own marker object is not a child
            .map { obj ->
                val key = obj.key()
                CloudResourceResponse(
                    id = "s3://$bucket/$key",
                    name = key.removePrefix(prefix),
                    kind = "object",
                    region = call.region,
                    null,
                    details = ResourceFormatter.toNonBlankMap(
                        "size" to ResourceFormatter.formatBytes(obj.size()),
                        "modified" to obj.lastModified(),
                        "class" to obj.storageClassAsString()
                    )
                )
            }
        // Settings are gathered only when browsing a bucket and no continuation token was given,
        // so later pages skip the five extra requests.
        val bucketSettings = if (call.kind == "bucket" && call.next == null) {
            collectBucketSettings(
                client = client,
                bucket = bucket,
                onStep = onStep
            )
        } else {
            emptyMap()
        }
        // Folders come before objects; next is whatever token the response carries, or null when
        // it has none.
        return BrowseResult(
            details = bucketSettings,
            entries = folders + objects,
            next = resp.nextContinuationToken()
        )
    }

    /**
     * The lookups run one after another, and any failure becomes null. Only the
     * public-access-block result has a fallback, "not set".
     */
    private fun collectBucketSettings(client: S3Client, bucket: String, onStep: (String) -> Unit): Map<String, String> {
        val region = guardedCall(onStep, "GetBucketLocation") { client.getBucketRegion(bucket) }
        val versioning = guardedCall(onStep, "GetBucketVersioning") { client.getVersioningStatus(bucket) }
        val encryption = guardedCall(onStep, "GetBucketEncryption") { client.getEncryptionAlgorithms(bucket) }
        val publicBlock = guardedCall(onStep, "GetPublicAccessBlock") { client.getPublicAccessSummary(bucket) } ?: "not set"
        val policy = guardedCall(onStep, "GetBucketPolicyStatus") { client.getPolicyVisibility(bucket) }
        return ResourceFormatter.toNonBlankMap(
            "region" to region,
            "versioning" to versioning,
            "encryption" to encryption,
            "publicAccessBlock" to publicBlock,
            "policy" to policy
        )
    }

    /** Bucket plus key prefix; accepts the bare bucket id, an s3:// URI or an ARN. */
    private fun splitLocation(call: BrowseCall): Pair<String, String> {
        val key = call.path ?: if (call.id.startsWith("s3://")) call.id.removePrefix("s3://").substringAfter('/', "") else ""
        val bucket = when {
            call.id.startsWith("s3://") -> call.id.removePrefix("s3://").substringBefore('/')
            call.id.startsWith("arn:aws:s3:::") -> call.id.removePrefix("arn:aws:s3:::")
            else -> call.name ?: call.id
        }
        return bucket to key
    }

    /** Reports the step, then runs the call; a failed call yields null. */
    private fun <T> guardedCall(onStep: (String) -> Unit, action: String, block: () -> T): T? {
        onStep("s3:$action")
        // runCatching catches every Throwable the block throws, so callers see only null and never
        // the cause.
        return runCatching(block).getOrNull()
    }
}

private fun software.amazon.awssdk.services.s3.model.ListObjectsV2Request.Builder.buildListRequest(
    bucket: String,
    prefix: String,
    call: BrowseCall
) {
    // The "/" delimiter folds deeper keys into common prefixes, so one page shows a single folder
    // level of at most 1,000 keys.
    bucket(bucket).delimiter("/").maxKeys(1_000)
    if (prefix.isNotEmpty()) prefix(prefix)
    // A continuation token resumes the listing just after the previous page.
    call.next?.let { continuationToken(it) }
}

private fun S3Client.getBucketRegion(bucket: String): String {
    val value = getBucketLocation {
        it.bucket(bucket)
    }.locationConstraintAsString()
    // S3 reports an empty location constraint for buckets in us-east-1.
    return value.ifBlank { "us-east-1" }
}

private fun S3Client.getVersioningStatus(bucket: String): String {
    return getBucketVersioning {
        // A null status means versioning was never configured on the bucket.
        it.bucket(bucket)
    }.statusAsString() ?: "never enabled"
}

/**
 * Rules without a default encryption are skipped. The remaining algorithms are joined with ", ".
 */
private fun S3Client.getEncryptionAlgorithms(bucket: String): String {
    return getBucketEncryption {
        it.bucket(bucket)
    }.serverSideEncryptionConfiguration()
        .rules()
        .mapNotNull { rule ->
            rule.applyServerSideEncryptionByDefault()?.sseAlgorithmAsString()
        }
        .joinToString()
}

private fun S3Client.getPublicAccessSummary(bucket: String): String {
    val config = getPublicAccessBlock {
        it.bucket(bucket)
    }.publicAccessBlockConfiguration()
    val blocks = listOf(
        config.blockPublicAcls(),
        config.ignorePublicAcls(),
        config.blockPublicPolicy(),
        config.restrictPublicBuckets()
    )
    // Flags that are false or null count as off, so three true flags and one null give "3 of 4
    // blocks on".
    val enabled = blocks.count { truthy -> truthy == true }
    return if (enabled == 4) "all blocked" else "$enabled of 4 blocks on"
}

private fun S3Client.getPolicyVisibility(bucket: String): String {
    val isPublic = getBucketPolicyStatus {
        it.bucket(bucket)
    }.policyStatus().isPublic
    return if (isPublic) "public" else "not public"
}
