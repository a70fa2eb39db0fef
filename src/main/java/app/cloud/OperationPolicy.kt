/*
 * Decides whether a service and operation pair may be called, returning a refusal message or null
 * when the call is allowed. The checks run in a fixed order and the first one that fails supplies
 * the message. Only read-style operation names are allowed, and a listed set of secret-returning
 * operations is excluded.
 */
package app.cloud

object OperationPolicy {

    /**
     * Built once when the object is initialised, from both catalogs plus "apigatewayv2" and "sts".
     */
    val serviceNames: List<String> = ProbeCatalog.baseProbes.map { it.service } +
        AwsServiceCatalog.services.map { it.probe.service } +
        listOf("apigatewayv2", "sts")

    /**
     * Order decides the message: sts with AssumeRole gets the STS message, describeInstances fails
     * the PascalCase check, and GetSecretValue passes the case and prefix checks only to be
     * stopped by SECRET_OPERATIONS.
     */
    fun refusal(service: String, operation: String): String? = when {
        service !in serviceNames ->
            "This app reads ${serviceNames.joinToString()} on AWS; not $service."
        service == "sts" && operation != "GetCallerIdentity" ->
            "Of STS, only GetCallerIdentity is read: the rest hand out credentials."
        !PASCAL_CASE.matches(operation) ->
            "$operation is not an operation's name " +
                "(PascalCase, as the API names it: DescribeDBInstances)."
        READ_PREFIXES.none { operation.startsWith(it) } ->
            "$operation is not a read. Only Describe*, List* and Get* operations are called: " +
                "nothing in the account is changed."
        operation in SECRET_OPERATIONS ->
            "$operation returns a secret or a credential, so it is never called. " +
                "Describe what holds it instead."
        else -> null
    }

    /**
     * Needs at least two characters, an uppercase first letter and only letters or digits after
     * it: "GetItem" matches, "Get_Item" does not.
     */
    private val PASCAL_CASE = Regex("^[A-Z][A-Za-z0-9]+$")

    /**
     * This is a plain case-sensitive startsWith, so any name that begins with one of these words
     * passes this check.
     */
    private val READ_PREFIXES = listOf("Describe", "List", "Get")

    /**
     * The check is an exact, case-sensitive match made only after the prefix check, so an
     * operation not named here is allowed.
     */
    private val SECRET_OPERATIONS = setOf(
        "GetSecretValue",
        "GetParameter",
        "GetParameters",
        "GetParametersByPath",
        "GetPasswordData",
        "GetConsoleOutput",
        "GetConsoleScreenshot",
        "GetLaunchTemplateData",
        "GetFunction",
        "GetObject",
        "GetObjectTorrent",
        "GetObjectAcl",
        "GetAuthorizationToken",
        "GetDownloadUrlForLayer",
        "GetSessionToken",
        "GetFederationToken",
        "GetAccessKeyInfo",
        "GetRoleCredentials",
        "GetLayerVersion",
        "GetLayerVersionByArn",
        "GetDataProtectionPolicy",
        "GetLogRecord",
        "GetQueryResults",
        "GetLogEvents",
        "GetDelegatedAdminAccount",
        "GetRandomPassword",
        "GetParameterHistory",
        "GetApiKey",
        "GetApiKeys",
        "GetClusterCredentials",
        "GetClusterCredentialsWithIAM",
        "GetItem",
        "GetRecords",
        "GetShardIterator",
        "GetQueryRuntimeStatistics",
        "GetTraceSummaries",
        "GetTraceGraph",
        "GetRetrievedTracesGraph",
        "ListRetrievedTraces",
    )
}
