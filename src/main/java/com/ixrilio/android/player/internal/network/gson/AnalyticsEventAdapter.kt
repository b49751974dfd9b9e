/*
 * Serializes and deserializes the AnalyticEvent family by hand through Gson. Writing passes the
 * concrete subclass so that its own fields are written. Reading first loads the object as a
 * generic map, chooses the concrete class from its "type" value, then parses the map's JSON again
 * as that class. An unknown type is reported to AnalyticsService and read as null.
 */
package com.ixrilio.android.player.internal.network.gson

import com.ixrilio.android.player.internal.analytics.AnalyticsService
import com.ixrilio.android.player.internal.analytics.model.AnalyticEvent
import com.ixrilio.android.player.internal.analytics.model.event.AdAnalyticsEvent
import com.ixrilio.android.player.internal.analytics.model.event.AnalyticsEvent
import com.ixrilio.android.player.internal.network.gson.GsonHelper.fromStreamType
import com.ixrilio.android.player.internal.network.gson.GsonHelper.fromString
import com.ixrilio.android.player.internal.network.gson.GsonHelper.toJson
import com.ixrilio.android.player.internal.network.gson.GsonHelper.writeJson
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class AnalyticsEventAdapter : TypeAdapter<AnalyticEvent>() {

    override fun write(out: JsonWriter, value: AnalyticEvent) {
        when (value) {
            is AdAnalyticsEvent -> writeJson(value, AdAnalyticsEvent::class, out)
            is AnalyticsEvent -> writeJson(value, AnalyticsEvent::class, out)
        }
    }

    override fun read(input: JsonReader): AnalyticEvent? {
        // This read consumes the whole event object from the reader, so the typed reads below
        // read the same object again from the map.
        val eventMap = fromStreamType(input, EventMapTypeToken())
        // A missing "type" key gives null, which falls through to the else branch.
        return when (eventMap["type"]) {
            "player" -> fromString(toJson(eventMap), AnalyticsEvent::class.java)

            "ads" -> fromString(toJson(eventMap), AdAnalyticsEvent::class.java)

            else -> {
                AnalyticsService.reportError(Exception("Unknown event type: ${eventMap["type"]}"))
                null
            }
        }
    }

    /**
     * The subclass captures the Map<String, Any> type argument at run time, which a plain generic
     * call would lose to erasure.
     */
    class EventMapTypeToken : TypeToken<Map<String, Any>>()
}
