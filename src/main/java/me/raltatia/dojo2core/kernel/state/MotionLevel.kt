/*
 * Lists motion levels with display labels; only FULL allows ambient loops.
 */
package me.raltatia.dojo2core.kernel.state

enum class MotionLevel(val label: String) {
    FULL("Full"),
    MINIMAL("Minimal"),
    OFF("Off"),
}
