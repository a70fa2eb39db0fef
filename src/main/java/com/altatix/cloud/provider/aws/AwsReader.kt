package com.altatix.cloud.provider.aws

import app.cloud.CodedException
import app.cloud.SecretRedactor
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.time.Instant
import software.amazon.awssdk.core.SdkClient
import software.amazon.awssdk.core.SdkField
import software.amazon.awssdk.core.SdkPojo
import software.amazon.awssdk.core.SdkRequest
import software.amazon.awssdk.core.protocol.MarshallingType
import software.amazon.awssdk.core.traits.ListTrait
import software.amazon.awssdk.core.traits.MapTrait
import software.amazon.awssdk.core.util.SdkAutoConstructList
import software.amazon.awssdk.core.util.SdkAutoConstructMap

/**
 * Calls an operation of an AWS service by its name.
 *
 * It finds the operation by name, builds the request from plain
 * data, calls AWS, and turns the answer into plain data again.
 * Everything is found through the SDK itself, by reflection.
 */
object AwsReader {

    /** One answer: the result, the token for the next part, and which
     * secrets it hid. */
    data class Answer(
        val value: Any?,
        val next: String?,
        val hidden: List<String>
    )

    /**
     * Call one operation, for example (ec2, DescribeInstances,
     * {filters: ...}). Add [nextToken] to get the part after the
     * previous one.
     *
     * Fails with a clear error when the operation or a parameter
     * does not exist, when a value has the wrong type, or when AWS
     * refuses the call.
     */
    fun invokeOperation(
        client: SdkClient,
        operation: String,
        params: Map<String, Any?>,
        nextToken: String?
    ): Answer {

        // Find the public operation by name, for any service.
        val operationMethod = findOperation(client, operation)

        // Ask the SDK for this operation's request shape.
        val parameterType = operationMethod.parameterTypes[0]
            /**
             * The static builder() of the request class yields a mutable request that exposes its
             * fields.
             */
            val builder = parameterType.getMethod("builder").invoke(null) as SdkPojo

        // The fields this operation can take.
        val fields = builder.sdkFields()

        // "Next" page token, when the operation supports paging.
        val extra = if (nextToken != null) {
            // An operation without a paging field drops the token silently and returns its first
            // page.
            findPaginationField(fields)
                ?.let { mapOf(it.memberName() to nextToken) }
                ?: emptyMap<String, Any?>()
        } else {
            emptyMap<String, Any?>()
        }

        // Fill the request from plain data.
        val mergedParams = params + extra
        /**
         * The token entries come after the caller's, so when both name the same field the token is
         * set last and wins.
         */
        mergedParams.forEach { (name, rawValue) ->
            val field = fields.find {
                it.memberName().equals(name, ignoreCase = true)
            } ?: throw CodedException(
                400,
                "$operation has no parameter $name. Its parameters: " +
                    fields.joinToString { it.memberName() } + "."
            )
            setField(field, builder, rawValue, name)
        }

        // The finished request object. Make "build" callable even when
        // the builder class itself is not public.
        val build = builder::class.java.getMethod("build")
        /**
         * Without this, calling build on a builder class that is not public throws
         * IllegalAccessException.
         */
        build.isAccessible = true
        val request = build.invoke(builder) as SdkRequest

        // Call AWS. Let a failure tell us the truth, with its
        // original message.
        val response: SdkPojo = try {
            operationMethod.invoke(client, request) as SdkPojo
        } catch (e: InvocationTargetException) {
            // Rethrow the SDK's own exception, so callers see AWS errors rather than the
            // reflection wrapper around them.
            throw e.targetException
        }

        /**
         * The token is read from this unmasked value, so the redactor never hides it from the next
         * call.
         */
        val plain = toPlainValue(response)
        val hidden = mutableListOf<String>()
        val masked = SecretRedactor.redactValue(plain, hidden)

        // The token for the next part, under whichever name the
        // service uses. Pick the first one that is filled in.
        val nextMarker = if (plain is Map<*, *>) {
            // Only top-level String values count, and the order of responseTokenNames decides
            // which wins when several are filled in.
            responseTokenNames
                .firstNotNullOfOrNull { name ->
                    plain.entries
                        .firstOrNull { it.key.toString().equals(name, ignoreCase = true) }
                        ?.value as? String
                }
        } else {
            null
        }

        /**
         * hidden holds what the redactor reported while masking this answer.
         */
        return Answer(masked, nextMarker, hidden)
    }

    /** Find a public operation of the client by name, any case. */
    private fun findOperation(client: SdkClient, name: String): Method {
        // "describeInstances" and "DescribeInstances", the same way.
        val methodName = if (name.isEmpty()) {
            // An empty name matches no method and ends in the 400 below.
            name
        } else {
            name[0].lowercase() + name.substring(1)
        }
        // Only public interfaces extending SdkClient are searched. Requiring one SdkRequest
        // parameter skips the Consumer<Builder> overloads of the same name.
        return client::class.java.interfaces
            .filter { SdkClient::class.java.isAssignableFrom(it) && Modifier.isPublic(it.modifiers) }
            .flatMap { it.methods.toList() }
            .find {
                it.name.equals(methodName, ignoreCase = true) &&
                    it.parameterCount == 1 &&
                    SdkRequest::class.java.isAssignableFrom(it.parameterTypes[0])
            }
                ?: throw CodedException(400, "${client.serviceName()} has no operation $name.")
    }

    /** The field that asks for the next page. AWS uses several
     * names; use whichever the operation has. */
    private fun findPaginationField(
        fields: List<SdkField<*>>
    ): SdkField<*>? = fields.firstOrNull { field ->
        requestTokenNames.any { name -> name.equals(field.memberName(), ignoreCase = true) }
    }

    /** Fill one request field with plain data, turning it into the
     * type AWS expects. */
    private fun setField(
        field: SdkField<*>,
        builder: SdkPojo,
        value: Any?,
        param: String
    ) {
        val typed = convertValue(field, value, param)
        field.set(builder, typed)
    }

    /** Turn plain data into the type one request field expects.
     * Nested objects, lists and maps are turned one by one too. */
    @Suppress("UNCHECKED_CAST")
    private fun convertValue(
        field: SdkField<*>,
        value: Any?,
        param: String
    ): Any? {
        // A null value clears the field instead of failing.
        if (value == null) return null

        fun failExpected(expected: String): Nothing =
            throw CodedException(400, "$param should be $expected.")

        return when (field.marshallingType()) {
            MarshallingType.STRING -> value.toString()

            // A Number is truncated, so 2.9 becomes 2, while the text "2.9" is refused.
            MarshallingType.INTEGER -> (value as? Number)?.toInt()
                ?: value.toString().toIntOrNull()
                ?: failExpected("a whole number")

            MarshallingType.LONG -> (value as? Number)?.toLong()
                ?: value.toString().toLongOrNull()
                ?: failExpected("a whole number")

            MarshallingType.DOUBLE -> (value as? Number)?.toDouble()
                ?: value.toString().toDoubleOrNull()
                ?: failExpected("a number")

            MarshallingType.FLOAT -> (value as? Number)?.toFloat()
                ?: value.toString().toFloatOrNull()
                ?: failExpected("a number")

            // Only the exact texts "true" and "false" pass; "True" or "yes" fail.
            MarshallingType.BOOLEAN -> (value as? Boolean)
                ?: value.toString().toBooleanStrictOrNull()
                ?: failExpected("true or false")

            // A time written like 2026-11-19T10:00:00Z.
            MarshallingType.INSTANT -> runCatching { Instant.parse(value.toString()) }
                .getOrNull()
                ?: failExpected("an ISO time, 2026-11-19T10:00:00Z")

            MarshallingType.LIST -> {
                // A single value is accepted as a one-element list, so "a" becomes ["a"].
                val list = value as? List<*> ?: listOf(value)
                // Elements report errors under the whole parameter's name, without an index.
                val info = field.getTrait(ListTrait::class.java).memberFieldInfo()
                list.map { element -> convertValue(info, element, param) }
            }

            MarshallingType.MAP -> {
                // Keys become text; only the values are converted.
                val map = value as? Map<*, *> ?: failExpected("an object")
                val info = field.getTrait(MapTrait::class.java).valueFieldInfo()
                map.entries.associate { entry ->
                    entry.key.toString() to convertValue(info, entry.value, param)
                }
            }

            MarshallingType.SDK_POJO -> {
                val map = value as? Map<*, *> ?: failExpected("an object")
                // Build a nested object field by field.
                val pojo = field.constructor().get()
                map.forEach { entry ->
                    val cfg = pojo.sdkFields().firstOrNull {
                        it.memberName().equals(entry.key.toString(), ignoreCase = true)
                    } ?: throw CodedException(
                        400,
                        "$param has no field ${entry.key}. Its fields: " +
                            pojo.sdkFields().joinToString { it.memberName() } + "."
                    )
                    // The error path grows with each level, for example
                    // "Placement.AvailabilityZone".
                    setField(cfg, pojo, entry.value, "$param.${entry.key}")
                }
                val build = pojo::class.java.getMethod("build")
                build.isAccessible = true
                build.invoke(pojo)
            }

            else -> failExpected("a value of type ${field.marshallingType()}")
        }
    }

    /**
     * Turn an AWS answer into plain data: text, numbers, booleans,
     * maps and lists. Empty things become nothing, then drop out of
     * the answer.
     */
    fun toPlainValue(value: Any?): Any? = when (value) {
        // Auto-constructed lists and maps mean the field was absent, so they drop out like null.
        null -> null
        is SdkAutoConstructList<*> -> null
        is SdkAutoConstructMap<*, *> -> null
        is SdkPojo -> value
            .sdkFields()
            .mapNotNull { field ->
                val fieldValue = field.getValueOrDefault(value)
                // Fields whose plain value is null are left out, so a response with no filled
                // fields becomes null itself.
                toPlainValue(fieldValue)?.let { plain -> field.memberName() to plain }
            }
            .toMap()
            .takeIf { it.isNotEmpty() }
        is List<*> -> value.map { toPlainValue(it) }.takeIf { it.isNotEmpty() }
        is Map<*, *> -> value.entries
            .associate { it.key.toString() to toPlainValue(it.value) }
            .takeIf { it.isNotEmpty() }
        is Instant -> value.toString()
        is Enum<*> -> value.toString()
        is String, is Number, is Boolean -> value
        else -> value.toString()
    }

    /**
     * Lookup is by the SDK's field order, not the order of this set.
     */
    private val requestTokenNames = setOf(
        "NextToken",
        "Marker",
        "ContinuationToken",
        "NextMarker",
        "PaginationToken",
        "StartingToken",
        "ExclusiveStartTableName",
        "Position"
    )

    /**
     * Order matters: earlier names win when a response fills several.
     */
    private val responseTokenNames = listOf(
        "NextToken",
        "Marker",
        "NextMarker",
        "NextContinuationToken",
        "PaginationToken",
        "LastEvaluatedTableName",
        "Position"
    )
}
