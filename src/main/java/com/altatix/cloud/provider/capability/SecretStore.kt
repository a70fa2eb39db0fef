package com.altatix.cloud.provider.capability

/**
 * A place secrets are kept (AWS Secrets Manager, Parameter Store): the call that lists names
 * ([listOperation]), the one that reads a value ([valueOperation]), and what one [entry] is called.
 */
data class SecretStore(
    val id: String,
    val label: String,
    val entry: String,
    val listOperation: String,
    val valueOperation: String,
)
