/*
 * Fetches an S3 object's bytes up to a size cap, using the caller's region or else the default
 * region.
 */
package app.cloud

import software.amazon.awssdk.services.s3.model.GetObjectRequest

class ObjectSource(private val clients: AwsClientCache, private val defaultRegion: String) : BytesOperation {

    override fun getOperation(): String = "s3:GetObject"

    override fun fetchBytes(bucket: String, key: String, region: String?, maxBytes: Int): ByteArray =
        AwsErrorMapper.runOrRethrow {
            clients.getS3Client(region ?: defaultRegion)
                .getObject(GetObjectRequest.builder().bucket(bucket).key(key).build())
                .use { response ->
                    val bytes = response.readNBytes(maxBytes + 1)
                    if (bytes.size > maxBytes) {
                        throw CodedException(
                            413, "s3://$bucket/$key " +
                                "is larger than ${maxBytes / 1024 / 1024} MB; it is not read.",
                        )
                    }
                    bytes
                }
        }
}
