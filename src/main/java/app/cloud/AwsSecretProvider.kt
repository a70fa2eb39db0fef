/*
 * Lists and reads secrets from two AWS stores, choosing the store by matching the caller's
 * SecretStore id against the two descriptors kept in the companion object. Both public entry
 * points wrap their private worker in AwsErrorMapper.runOrRethrow, so exceptions raised inside,
 * including the CodedExceptions thrown here, pass through that mapper. The report callback gets
 * the IAM-style operation name before each AWS request: once per fetched listing page, and once
 * before a value read.
 */
package app.cloud

import com.altatix.cloud.provider.CloudSecret
import com.altatix.cloud.provider.capability.SecretStore
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient
import software.amazon.awssdk.services.ssm.SsmClient

/**
 * AWS [SecretOperation]: lists Secrets Manager (`ListSecrets`)
 * and Parameter Store (`DescribeParameters`) entries, and reads values through
 * `GetSecretValue` / `GetParameter(WithDecryption=true)`.
 *
 * Clients come from [AwsClientCache], and every call runs through [AwsErrorMapper].
 */
internal class AwsSecretProvider(private val clientFactory: AwsClientCache) : SecretOperation {

    /**
     * The whole listing, across all pages, runs inside one runOrRethrow block, so a failure on a
     * later page discards the pages already collected.
     */
    override fun listSecrets(
        store: SecretStore,
        region: String,
        report: (String) -> Unit,
    ): List<CloudSecret> = AwsErrorMapper.runOrRethrow { listSecretsFrom(store, region, report) }

    override fun readSecret(
        store: SecretStore,
        name: String,
        region: String,
        report: (String) -> Unit,
    ): String =
        AwsErrorMapper.runOrRethrow { fetchSecretValue(store, name, region, report) }

    /**
     * Only the ids of SECRETS_MANAGER and PARAMETER_STORE are matched, and any other id ends in a
     * 400 CodedException.
     */
    private fun listSecretsFrom(store: SecretStore, region: String, report: (String) -> Unit): List<CloudSecret> =
        when (store.id) {
            // Pages hold at most 100 secrets, and report runs once per page, so 250 secrets in
            // full pages means three reports. The id is the ARN, or the name when the ARN is null,
            // and changedAt falls back to the creation date.
            SECRETS_MANAGER.id -> clientFactory.getOrCreateClient("secretsmanager", region) {
                SecretsManagerClient.builder()
            }
                .listSecretsPaginator { it.maxResults(100) }
                .flatMap { page ->
                    report(store.listOperation)
                    page.secretList()
                }.map { entry ->
                    CloudSecret(
                        store = store.id,
                        id = entry.arn() ?: entry.name(),
                        name = entry.name(),
                        description = entry.description(),
                        type = null,
                        changedAt = (entry.lastChangedDate() ?: entry.createdDate())?.toEpochMilli(),
                    )
                }

            // Parameter Store pages are capped at 50 entries. The parameter name serves as both id
            // and name, and type keeps the raw type string.
            PARAMETER_STORE.id -> clientFactory.getOrCreateClient("ssm", region) {
                SsmClient.builder()
            }
                .describeParametersPaginator { it.maxResults(50) }
                .flatMap { page ->
                    report(store.listOperation)
                    page.parameters()
                }.map { parameter ->
                    CloudSecret(
                        store = store.id,
                        id = parameter.name(),
                        name = parameter.name(),
                        description = parameter.description(),
                        type = parameter.typeAsString(),
                        changedAt = parameter.lastModifiedDate()?.toEpochMilli(),
                    )
                }

            else -> throw CodedException(400, "No secret store ${store.id} in AWS.")
        }

    /**
     * Report runs before the request, so it fires even when the read fails.
     */
    private fun fetchSecretValue(store: SecretStore, name: String, region: String, report: (String) -> Unit): String =
        when (store.id) {
            SECRETS_MANAGER.id -> {
                report(store.valueOperation)
                val response = clientFactory.getOrCreateClient("secretsmanager", region) {
                    SecretsManagerClient.builder()
                }
                    .getSecretValue { it.secretId(name) }
                // Text is preferred, and a binary-only secret is decoded as UTF-8. A secret with
                // neither gives a 404.
                response.secretString()
                    ?: response.secretBinary()?.asUtf8String()
                    ?: throw CodedException(404, "$name has no value.")
            }

            PARAMETER_STORE.id -> {
                report(store.valueOperation)
                clientFactory.getOrCreateClient("ssm", region) {
                    SsmClient.builder()
                }
                    .getParameter { it.name(name).withDecryption(true) }
                    .parameter()
                    .value()
            }

            else -> throw CodedException(400, "No secret store ${store.id} in AWS.")
        }

    companion object {
        private val SECRETS_MANAGER = SecretStore(
            id = "aws-secrets-manager",
            label = "AWS Secrets Manager",
            entry = "secret",
            listOperation = "secretsmanager:ListSecrets",
            valueOperation = "secretsmanager:GetSecretValue",
        )

        private val PARAMETER_STORE = SecretStore(
            id = "aws-parameter-store",
            label = "AWS Parameter Store",
            entry = "parameter",
            listOperation = "ssm:DescribeParameters",
            valueOperation = "ssm:GetParameter",
        )

        /**
         * The order here is Secrets Manager first, then Parameter Store.
         */
        val STORES = listOf(SECRETS_MANAGER, PARAMETER_STORE)
    }
}
