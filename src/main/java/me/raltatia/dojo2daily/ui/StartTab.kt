package me.raltatia.dojo2daily.ui

/** The tab the app starts on. */
val DOJO_START_TAB: DojoTab = DojoTab.DAILY
