/*
 * Supplies a fresh java.util.Timer on each call, for code that takes a factory function.
 */
package com.mirezo.lives.activity

import java.util.Timer

/**
 * Factory that returns a new Timer on every invoke.
 */
class TimerFactory : () -> Timer {
    override fun invoke(): Timer = Timer()
}
