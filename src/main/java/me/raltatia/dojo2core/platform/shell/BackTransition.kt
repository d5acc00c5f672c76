package me.raltatia.dojo2core.platform.shell

/**
 * The next destination on back from [current], swallowing back at [home].
 *
 * @param current the current destination.
 * @param home the shell's home destination.
 * @param transitions the shell's off-home back transition (may return [home] for one level up).
 * @return [home] when [current] is already [home]; otherwise `transitions(current)`.
 */
public fun <D> stepBack(
    current: D,
    home: D,
    transitions: (D) -> D,
): D = if (current == home) home else transitions(current)

/**
 * Whether back should be handled by the shell as opposed to passed up to the Activity/OS — i.e.
 * `current != home`.
 *
 * @param current the current destination.
 * @param home the shell's home destination.
 * @return `true` off home, `false` at home.
 */
public fun <D> isBackEnabled(
    current: D,
    home: D,
): Boolean = current != home
