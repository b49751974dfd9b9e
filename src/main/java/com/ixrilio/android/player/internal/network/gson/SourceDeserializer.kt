/*
 * Registered in GsonHelper for Source, it turns one JSON value into a Source by trying each
 * supported shape in turn through the deserialization context. An attempt that throws
 * JsonParseException is swallowed and leaves its field unset, so callers find out the shape from
 * which of the four fields received a value. Gson's own exceptions for a wrong shape derive from
 * JsonParseException, which is why they are caught.
 */
package com.ixrilio.android.player.internal.network.gson

import com.ixrilio.android.player.internal.network.model.Source
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class SourceDeserializer : JsonDeserializer<Source> {
    // The source may be a string, a list of strings, an object or a list of objects;
    // every form that parses is kept.
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Source =
        Source().apply {
            try {
                // Succeeds for a JSON primitive; an array or an object throws, and srcString stays
                // unset.
                srcString = context.deserialize<String>(json, String::class.java)
            } catch (e: JsonParseException) {
            }
            try {
                // Example: a JSON array of two URL strings fills only this field, because the
                // string, object and object-list attempts each throw on it.
                srcStringArray = context.deserialize(
                    json,
                    TypeToken.getParameterized(ArrayList::class.java, String::class.java).type
                ) as ArrayList<String>?
            } catch (e: JsonParseException) {
            }
            try {
                // Only a JSON object can be read field by field into Src; strings and arrays throw
                // here.
                srcObject = context.deserialize<Source.Src>(json, Source.Src::class.java)
            } catch (e: JsonParseException) {
            }
            try {
                srcObjectArray = context.deserialize(
                    json,
                    TypeToken.getParameterized(ArrayList::class.java, Source.Src::class.java).type
                ) as ArrayList<Source.Src>?
            } catch (e: JsonParseException) {
            }
        }
}
