/*
 * Serializable JSON payload carrying one required, non-null load string.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class BlockLoadRequest(val load: String)
