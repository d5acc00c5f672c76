package me.raltatia.dojo2core.platform.shell

import android.content.Intent

/**
 * True when [intent] is a share-intake intent — `ACTION_SEND` / `ACTION_SEND_MULTIPLE` whose
 * `type` starts with [mimePrefix].
 *
 * Suitable as an [IntentRouter] share detector.
 */
public fun isImageShareIntent(
    intent: Intent,
    mimePrefix: String = "image/",
): Boolean =
    (intent.action == Intent.ACTION_SEND || intent.action == Intent.ACTION_SEND_MULTIPLE) &&
        intent.type?.startsWith(mimePrefix) == true
