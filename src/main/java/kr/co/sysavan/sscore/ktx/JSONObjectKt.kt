/*
 * Chainable JSONObject bulk-put helpers, plus typed JSONArray conversion and iteration.
 */
package kr.co.sysavan.sscore.ktx

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pairs are applied in order, so a later duplicate key overwrites an earlier one. Android's put
 * removes the key when the value is null.
 */
fun JSONObject.put(vararg keyVals: Pair<String, Any?>): JSONObject = keyVals.fold(this) { acc, item -> acc.put(item.first, item.second) }

fun JSONObject.putFrom(map: Map<String, Any?>): JSONObject = map.entries.fold(this) { acc, item -> acc.put(item.key, item.value) }

/**
 * putOpt skips any pair whose key or value is null, leaving existing mappings untouched.
 */
fun JSONObject.putOpt(vararg keyVals: Pair<String, Any?>): JSONObject = keyVals.fold(this) { acc, item -> acc.putOpt(item.first, item.second) }

fun JSONObject.putOptFrom(map: Map<String, Any?>): JSONObject = map.entries.fold(this) { acc, item -> acc.putOpt(item.key, item.value) }

/**
 * Because T is reified, each element is cast for real. A mismatching element, including
 * JSONObject.NULL for most T, throws ClassCastException.
 */
inline fun <reified T> JSONArray.toArray(): Array<T> = Array<T>(length()) { get(it) as T }

inline fun <reified T> JSONArray.forEach(action: (T) -> Unit) = toArray<T>().forEach(action)
