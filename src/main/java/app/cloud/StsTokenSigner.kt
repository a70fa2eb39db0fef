package app.cloud

import java.net.URI
import java.time.Clock
import java.util.Base64
import software.amazon.awssdk.auth.credentials.AwsCredentials
import software.amazon.awssdk.auth.signer.Aws4Signer
import software.amazon.awssdk.auth.signer.params.Aws4PresignerParams
import software.amazon.awssdk.http.SdkHttpFullRequest
import software.amazon.awssdk.http.SdkHttpMethod
import software.amazon.awssdk.regions.Region

/**
 * Mints EKS bearer tokens with the Java SDK: a presigned STS GetCallerIdentity URL,
 * base64url-encoded behind `k8s-aws-v1.`, the way `aws eks get-token` builds it.
 */
object StsTokenSigner {

    /**
     * Presigns `GET https://sts.<region>.amazonaws.com/?Action=GetCallerIdentity&Version=2011-06-15`
     * with the x-k8s-aws-id header (where the cluster id goes) in the signed set, signed as `sts`
     * and valid for 60 seconds. A set [endpoint] (the AWS endpoint override) takes the place of
     * the STS host.
     */
    fun presign(
        credentials: AwsCredentials,
        region: String,
        clusterId: String,
        clock: Clock = Clock.systemUTC(),
        endpoint: URI? = null,
    ): String {
        val httpRequest = SdkHttpFullRequest.builder()
            .method(SdkHttpMethod.GET)
            .protocol(endpoint?.scheme ?: "https")
            .host(endpoint?.host ?: "sts.$region.amazonaws.com")
            .port(endpoint?.port?.takeIf { it > 0 })
            .encodedPath("/")
            .appendRawQueryParameter("Action", "GetCallerIdentity")
            .appendRawQueryParameter("Version", "2011-06-15")
            .appendHeader("x-k8s-aws-id", clusterId)
            .build()

        val params = Aws4PresignerParams.builder()
            .awsCredentials(credentials)
            .signingName("sts")
            .signingRegion(Region.of(region))
            .signingClockOverride(clock)
            .expirationTime(clock.instant().plusSeconds(60))
            .build()

        val presigned = Aws4Signer.create().presign(httpRequest, params)
        val encoder = Base64.getUrlEncoder().withoutPadding()
        // URL-safe without padding: a 100-byte URL encodes to 134 characters instead of 136.
        return "k8s-aws-v1." + encoder.encodeToString(presigned.uri.toString().toByteArray())
    }
}
