package me.raltatia.dojo2core.syncroom

/**
 * File-private, so it does not clash with the TAG in OfflineFirstRepository.
 */
private const val TAG = "OperationDrainer"
