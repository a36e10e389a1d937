/*
 * Gson adapter that reads JSON null as an empty string and writes a null String as an empty
 * string.
 */
package com.mirezo.library.utils

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class StringTypeAdapter : TypeAdapter<String?>() {
    override fun write(out: JsonWriter, value: String?) {
        if (value == null) {
            out.value("")
        } else {
            out.value(value)
        }
    }

    override fun read(reader: JsonReader): String {
        return if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            ""
        } else {
            // nextString also returns numbers as their text, while booleans or objects make it
            // throw.
            reader.nextString()
        }
    }
}
