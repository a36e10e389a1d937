/*
 * Offers a null check that works on any value, nullable ones included.
 */
package com.mirezo.utils

internal fun Any?.isNull(): Boolean {
    return null === this
}
