/*
 * Turns a DailyPrepResponse into JSON text and back using the shared wireJson settings, so stored
 * text uses the same format settings as the wire data.
 */
package me.raltatia.dojo2daily.data.repository

import me.raltatia.dojo2core.syncroom.DocumentCodec
import me.raltatia.dojo2daily.data.remote.dto.DailyPrepResponse
import me.raltatia.dojo2daily.data.remote.dto.wireJson

/**
 * Kotlinx-Codec für [DailyPrepResponse] über `wireJson`.
 */
internal object DailyPrepCodec : DocumentCodec<DailyPrepResponse> {
    override fun encode(document: DailyPrepResponse): String =
        wireJson.encodeToString(DailyPrepResponse.serializer(), document)

    /**
     * Malformed or mismatched text makes the kotlinx decoder throw, and nothing here catches it or
     * falls back.
     */
    override fun decode(serialized: String): DailyPrepResponse =
        wireJson.decodeFromString(DailyPrepResponse.serializer(), serialized)
}
