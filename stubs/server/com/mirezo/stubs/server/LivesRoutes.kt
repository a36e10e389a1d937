package com.mirezo.stubs.server

/** The server stand-in's routes for this part of the app. */
class LivesRoutes(private val server: ApiServer) {
    fun register() {
    }
}
