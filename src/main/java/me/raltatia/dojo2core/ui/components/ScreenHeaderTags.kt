/*
 * Single compile-time string constant naming the screen header's accent element.
 */
package me.raltatia.dojo2core.ui.components

object ScreenHeaderTags {
    const val ACCENT = "screen-header-accent"
}
