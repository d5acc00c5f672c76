package me.raltatia.dojo2core.net

import kotlinx.serialization.json.Json

/** The JSON format of every API body: fields the client does not know are skipped. */
val wireJson: Json = Json { ignoreUnknownKeys = true }
