/*
 * Turns an object into query parameters by encoding it to a JSON tree and walking it recursively.
 * Nested keys become name[key], array items repeat name[], and nulls add nothing. For example,
 * {a:1,b:{c:"x"},d:[1,2]} gives a=1, b[c]=x, d[]=1, d[]=2.
 */
package net.zalvitro.integrations.gtr

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import kotlin.reflect.KType
import kotlin.reflect.typeOf
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializer

/**
 * Captures T's full type so the serializer lookup needs no explicit KType.
 */
inline fun <reified T : Any> HttpRequestBuilder.appendParameters(obj: T) = appendParameters(obj, typeOf<T>())

/**
 * At the root name is null, so a bare primitive or array adds nothing; only objects produce
 * parameters.
 */
fun <T : Any> HttpRequestBuilder.appendParameters(obj: T, type: KType? = null, name: String? = null) {
    val element = obj.toJsonElement(type)
    when (element) {
        // JsonNull is a JsonPrimitive, so it has to be matched first
        is JsonNull -> {}
        is JsonPrimitive -> name?.let { parameter(it, element.content) }
        is JsonObject -> {
            element.forEach { (key, value) ->
                val paramName = if (name != null) "$name[$key]" else key
                this.appendParameters(value, name = paramName)
            }
        }
        is JsonArray -> name?.let {
            val paramName = "$it[]"
            element.forEach { item ->
                this.appendParameters(item, name = paramName)
            }
        }
    }
}

fun Any.toJsonElement(type: KType?): JsonElement {
    if (this is JsonElement) return this

    val json = Json {
        // Include properties that have default values
        encodeDefaults = true
    }

    // type may be null only when obj is already a JsonElement, as in the recursive calls.
    return json.encodeToJsonElement(serializer(type!!), this)
}
