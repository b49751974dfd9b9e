/*
 * Wraps one shared Gson instance so that every caller gets the same settings: snake_case field
 * names plus the custom Source and AnalyticEvent adapters. The helpers only forward to that
 * instance and adapt class or type arguments. AnalyticsEventAdapter calls back into them, so its
 * nested reads and writes use the same configuration.
 */
package com.ixrilio.android.player.internal.network.gson

import com.ixrilio.android.player.internal.analytics.model.AnalyticEvent
import com.ixrilio.android.player.internal.network.model.Source
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import kotlin.reflect.KClass

object GsonHelper {

    private val gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .registerTypeAdapter(Source::class.java, SourceDeserializer())
        .registerTypeAdapter(AnalyticEvent::class.java, AnalyticsEventAdapter())
        .create()

    fun <T : Any> fromStream(json: JsonReader, clazz: Class<T>): T = gson.fromJson(json, clazz)

    fun <T : Any> fromString(json: String?, clazz: Class<T>): T = gson.fromJson(json, clazz)

    fun <T : Any> fromStreamType(input: JsonReader, type: TypeToken<T>): T = gson.fromJson(input, type)

    /**
     * The ArrayList<clazz> type is built at run time because a generic T is erased.
     */
    fun <T> listFromJson(json: String?, clazz: Class<T>): ArrayList<T> =
        gson.fromJson(json, TypeToken.getParameterized(ArrayList::class.java, clazz).type)

    fun toJson(element: Any): String = gson.toJson(element)

    /**
     * Gson's registerTypeAdapter matches only the exact type, so passing a subclass here uses the
     * reflective adapter and does not loop back into AnalyticsEventAdapter.
     */
    fun writeJson(element: Any, kClass: KClass<*>, out: JsonWriter) {
        gson.toJson(element, kClass.java, out)
    }

}
