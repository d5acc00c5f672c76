/*
 * Declares an empty singleton object that has no members or behavior.
 */
package me.raltatia.dojo2core.kernel

object CoreBuildMarker
