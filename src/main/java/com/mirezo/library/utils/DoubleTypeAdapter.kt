/*
 * Gson adapter for Double that turns JSON null, booleans and strings into 0.0 and reads numbers
 * normally. On writing, a null Double is written as 0.0. Exceptions in the token checks and in
 * writing are reported through CrashReport.
 */
package com.mirezo.library.utils

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.tencent.bugly.crashreport.CrashReport

class DoubleTypeAdapter : TypeAdapter<Double>() {

    override fun read(reader: JsonReader): Double? {
        try {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                return 0.0
            } else if (reader.peek() == JsonToken.BOOLEAN) {
                reader.nextBoolean()
                return 0.0
            } else if (reader.peek() == JsonToken.STRING) {
                reader.nextString()
                return 0.0
            }
        } catch (e: Exception) {
            CrashReport.postCatchedException(e)
        }
        return reader.nextDouble()
    }

    override fun write(out: JsonWriter, value: Double?) {
        try {
            if (value == null) out.value(0.0) else out.value(value)
        } catch (e: Exception) {
            CrashReport.postCatchedException(e)
        }
    }

}
