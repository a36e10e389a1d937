package com.mirezo.library.net.response

/**
 * Description :奥点签名相关信息
 */
data class AodianSign(
    val access_id: String, //Aodian-AccessId
    val expires: Long, //Policy Aodian-Expires
    val signature_nonce: String, //签名唯一数
    val signature: String //签名
)
