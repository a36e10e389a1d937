/*
 * Holds one integer status field taken from an account credits response.
 */
package com.mirezo.net.response

data class AccountCredits(val status : Int)
