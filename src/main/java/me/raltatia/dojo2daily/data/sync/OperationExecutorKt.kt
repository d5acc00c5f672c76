package me.raltatia.dojo2daily.data.sync

/**
 * Private to this file, so other files cannot reference it.
 */
private const val TAG = "OperationExecutor"
