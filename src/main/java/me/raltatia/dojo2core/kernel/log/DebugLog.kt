/*
 * Exposes one process-wide DebugRingBuffer instance with the default capacity of 500.
 */
package me.raltatia.dojo2core.kernel.log

public val DebugLog: DebugRingBuffer = DebugRingBuffer()
