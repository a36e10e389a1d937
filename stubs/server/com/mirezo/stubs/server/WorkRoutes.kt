package com.mirezo.stubs.server

/** The server stand-in's routes for this part of the app. */
class WorkRoutes(private val server: ApiServer) {
    fun register() {
    }
}
