/*
 * Keeps one mutable location service intent, shared across the process through a Kotlin object.
 */
package com.mirezo.location

import android.content.Intent

object LocationServiceHolder {
    /**
     * Holds an intent for the location service; null until something assigns it.
     */
    var serviceIntent: Intent? = null
}
