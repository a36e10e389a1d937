/*
 * Carries two integer flags, isExist and needPhoneVerify, from an account check.
 */
package com.mirezo.net.response

data class CheckAccountResponse(val isExist: Int, val needPhoneVerify: Int)
