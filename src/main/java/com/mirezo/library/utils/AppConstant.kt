/*
 * Declares one top-level array of the five Int codes 1, 3, 4, 5 and 7.
 */
package com.mirezo.library.utils

val codeValues = arrayOf(1, 3, 4, 5, 7)
