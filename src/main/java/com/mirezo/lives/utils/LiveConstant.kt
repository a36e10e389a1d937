/*
 * Aliases four no-argument, Unit-returning function types, named after the server, service,
 * preview and live start-up steps.
 */
package com.mirezo.lives.utils

typealias ServerIsStarted = () -> Unit
typealias ServiceIsStarted = () -> Unit
typealias PreviewIsStarted = () -> Unit
typealias LiveIsStarted = () -> Unit
