/*
 * Enumerates the six states a WebSocket connection can report.
 */
package com.mirezo.library.net.websocket

/**
 * @description: WebSocket连接状态
 */
enum class ConnectStatus {
    NONE,
    Connecting,
    Open,
    ERROR,
    Closing,
    Closed
}
