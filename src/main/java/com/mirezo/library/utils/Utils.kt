/*
 * Small Android helpers: a location permission check, Chinese-language "time ago" and time-range
 * text, today's weekday name, and a lazily built shared Gson that plugs in the null-to-default
 * number and string adapters.
 */
package com.mirezo.library.utils

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.pm.PackageManager
import com.blankj.utilcode.util.TimeUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * True only when both fine and coarse location are granted.
 */
fun hasLocationPermission(context: Context): Boolean {
    return context.checkSelfPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && context.checkSelfPermission(
        ACCESS_COARSE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
}

/**
 * Format a given timestamp into a human-readable "time ago" string.
 * @param millis The timestamp in milliseconds since the epoch.
 * @return A string representing how much time has passed since `millis`.
 */
fun formatTimeAgo(millis: Long): String {
    // A timestamp in the future gives a negative diff and lands in the just-now branch.
    val diff = System.currentTimeMillis() - millis
    val result: String
    // 30 * 24 * 60 * 60 is 2,592,000 as an Int, and the trailing 1000L makes the product
    // 2,592,000,000 a Long, which is above Int.MAX_VALUE. Shorter gaps are shown in truncated
    // whole units, so 3 h 59 min shows as 3 hours.
    if (diff > 30 * 24 * 60 * 60 * 1000L) {
        // More than a month ago, display date.
        val simpleDateFormat = TimeUtils.getSafeDateFormat("yyyy/MM/dd")
        result = simpleDateFormat.format(Date(millis))
    } else if (diff > 24 * 60 * 60 * 1000) {
        // More than one day ago, display month and day.
        val simpleDateFormat = TimeUtils.getSafeDateFormat("MM/dd")
        result = simpleDateFormat.format(Date(millis))
    } else if (diff > 60 * 60 * 1000) {
        // More than one hour ago.
        result = String.format("%d小时前", diff / (60 * 60 * 1000))
    } else if (diff > 60 * 1000) {
        // More than one minute ago.
        result = String.format("%d分钟前", diff / (60 * 1000))
    } else {
        // Any gap up to one minute, including exactly 60,000 ms, is shown as just now.
        result = "刚刚"
    }
    return result
}

/**
 * In local time, the same calendar day gives MM/dd HH:mm-HH:mm and different days give
 * MM/dd-MM/dd. Either end gets a year prefix only when its year is not the current one.
 */
fun formatTimeRange(startMillis: Long, endMillis: Long): String {
    val calendar1 = Calendar.getInstance()
    calendar1.time = Date(startMillis)
    val calendar2 = Calendar.getInstance()
    calendar2.time = Date(endMillis)

    val startYear = calendar1.get(Calendar.YEAR)
    val endYear = calendar2.get(Calendar.YEAR)
    // Calendar months are zero-based, hence the +1 below: January yields 0 and prints as 01.
    val startMonth = calendar1.get(Calendar.MONTH)
    val endMonth = calendar2.get(Calendar.MONTH)
    val startDay = calendar1.get(Calendar.DAY_OF_MONTH)
    val endDay = calendar2.get(Calendar.DAY_OF_MONTH)

    val currentYear = Calendar.getInstance().get(Calendar.YEAR)

    val sb = StringBuilder()

    // All three fields must match, so the same day-of-month in different months counts as
    // different days.
    if (startYear == endYear && startMonth == endMonth && startDay == endDay) {
        if (startYear != currentYear) sb.append(startYear).append("/")
        sb.append(String.format("%02d", startMonth + 1)).append("/")
            .append(String.format("%02d", startDay))
        sb.append(" ")
        sb.append(String.format("%02d", calendar1.get(Calendar.HOUR_OF_DAY))).append(":")
            .append(String.format("%02d", calendar1.get(Calendar.MINUTE)))
        sb.append("-")
        sb.append(String.format("%02d", calendar2.get(Calendar.HOUR_OF_DAY))).append(":")
            .append(String.format("%02d", calendar2.get(Calendar.MINUTE)))
    } else {
        if (startYear != currentYear) sb.append(startYear).append("/")
        sb.append(String.format("%02d", startMonth + 1)).append("/")
            .append(String.format("%02d", startDay))

        sb.append("-")

        if (endYear != currentYear) sb.append(endYear).append("/")
        sb.append(String.format("%02d", endMonth + 1)).append("/")
            .append(String.format("%02d", endDay))
    }

    return sb.toString()
}

fun getChineseWeekday(): String {
    val calendar = Calendar.getInstance(Locale.CHINA)
    return when (calendar[Calendar.DAY_OF_WEEK]) {
        Calendar.SUNDAY -> "星期日"
        Calendar.MONDAY -> "星期一"
        Calendar.TUESDAY -> "星期二"
        Calendar.WEDNESDAY -> "星期三"
        Calendar.THURSDAY -> "星期四"
        Calendar.FRIDAY -> "星期五"
        Calendar.SATURDAY -> "星期六"
        else -> ""
    }
}

/**
 * Built on first access and then shared. Nulls are written, maps with object keys are serialized
 * as arrays of key-value pairs, and characters such as < stay unescaped.
 */
val gson: Gson by lazy {
    val builder = GsonBuilder()
    builder.serializeNulls()
    builder.enableComplexMapKeySerialization()
    builder.disableHtmlEscaping()

    // Adapters are bound to the primitive classes, such as long, plus String.
    builder.registerTypeAdapter(java.lang.Long.TYPE, LongTypeAdapter())
    builder.registerTypeAdapter(Integer.TYPE, IntTypeAdapter())
    builder.registerTypeAdapter(java.lang.Double.TYPE, DoubleTypeAdapter())
    builder.registerTypeAdapter(java.lang.Float.TYPE, FloatTypeAdapter())
    builder.registerTypeAdapter(String::class.java, StringTypeAdapter())
    builder.create()
}

/**
 * Renamed for the JVM because getGson would clash with the getter of the gson property.
 */
@JvmName("gsonOf")
fun getGson(): Gson = gson
