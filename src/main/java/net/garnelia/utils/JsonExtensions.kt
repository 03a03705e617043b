/*
 * Gson accessors that return a default or an empty object instead of throwing when a key is
 * missing, null or out of range. The number and string getters also treat 0 and "" as absent, so
 * the default replaces a stored zero or empty string.
 */
package net.garnelia.utils

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

fun JsonArray.asObjectList(): List<JsonObject> {
    return ITmanUtils.toObjectArray(this).toList()
}

fun JsonArray.getObject(index: Int): JsonObject {
    // A negative index is not checked and is passed on to get.
    if (this.size() <= index) return JsonObject()
    return this.get(index).asJsonObject
}

fun JsonArray.getString(index: Int, default: String = ""): String {
    if (this.size() <= index) return default
    return this.get(index).asString
}

fun JsonObject.getArray(name: String): JsonArray {
    if (!has(name)) return JsonArray()
    return get(name).asJsonArray
}

fun JsonObject.getBoolean(name: String, default: Boolean = false): Boolean {
    if (!has(name) || get(name).isJsonNull)
        return default
    return get(name).asBoolean
}

fun JsonObject.getLong(name: String, default: Long = 0): Long {
    if (!has(name) || get(name).isJsonNull)
        return default
    val value = get(name).asLong
    // For example, {"n":0} read with default 5 gives 5, not 0.
    if (value == 0L) return default
    return value
}

fun JsonObject.getInt(name: String, default: Int = 0): Int {
    if (!has(name) || get(name).isJsonNull)
        return default
    // Only getInt catches a failed conversion, so a value like "abc" gives the default here, while
    // the other getters throw.
    return try {
        val value = get(name).asInt
        if (value == 0) return default
        value
    } catch (ex: java.lang.Exception) {
        default
    }
}

fun JsonObject.getDouble(name: String, default: Double = 0.0): Double {
    if (!has(name) || get(name).isJsonNull)
        return default
    val value = get(name).asDouble
    if (value == 0.0) return default
    return value
}

fun JsonObject.getString(name: String, default: String = ""): String {
    if (!has(name) || get(name).isJsonNull) return default
    val value = get(name).asString
    if (value == "") return default
    return value
}

fun JsonObject.getObject(name: String): JsonObject {
    if (!has(name)) return JsonObject()
    return get(name).asJsonObject
}

/**
 * The result depends only on str, not on the receiver, and it throws if str is not a JSON object.
 */
fun JsonObject.parse(str: String): JsonObject {
    return JsonParser.parseString(str).asJsonObject
}
