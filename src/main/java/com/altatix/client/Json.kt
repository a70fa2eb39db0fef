package com.altatix.client

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinModule

/** The one JSON mapper (Jackson 3) the app reads and writes its JSON with. */
object Json {
    /**
     * readValue, readTree, treeToValue, convertValue, writeValueAsString and the rest. The Kotlin
     * module reads a plain data class back through its primary constructor, defaults included.
     */
    val mapper: JsonMapper = JsonMapper.builder().addModule(KotlinModule.Builder().build()).build()

    /** [value] as JSON text. */
    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
