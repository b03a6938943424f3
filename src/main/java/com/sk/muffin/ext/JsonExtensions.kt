/*
 * Lets Gson deserialize into a reified generic type such as List<Item> by building a TypeToken
 * from it; fromMap first converts the map into a JSON tree.
 */
package com.sk.muffin.ext

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

inline fun <reified T> Gson.fromJson(json: String): T {
    return fromJson(json, object : TypeToken<T>() {}.type)
}

inline fun <reified T> Gson.fromJson(json: JsonElement): T {
    return fromJson(json, object : TypeToken<T>() {}.type)
}

inline fun <reified T> Gson.fromMap(map: Map<*, *>): T {
    val json = toJsonTree(map)
    return fromJson(json, object : TypeToken<T>() {}.type)
}
