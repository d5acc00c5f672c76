/*
 * Single compile-time string constant naming the split panel's divider element.
 */
package me.raltatia.dojo2core.ui.components

object ResizableSplitPanelTags {
    const val DIVIDER = "resizable-split-panel-divider"
}
