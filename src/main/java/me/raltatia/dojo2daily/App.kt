package me.raltatia.dojo2daily

import androidx.compose.runtime.Composable
import me.raltatia.dojo2daily.ui.RootScreen

/** The app's content: the root screen with its tabs and pages. */
@Composable
fun App() {
    RootScreen()
}
