/*
 * Three constants, Play, Pause and Resume, naming an action to perform.
 */
package com.mirezo.lives.utils

enum class Action {
    Play,
    Pause,
    Resume
}
