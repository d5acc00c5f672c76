package me.raltatia.dojo2core.platform.shell

import android.content.Intent

/**
 * Pure `Intent` → navigation-destination routing for an app shell — table-driven with a
 * guaranteed default.
 *
 * - [route] selects the destination from [Intent.getAction] against [actionTable], returning
 *   [defaultDestination] for a null intent or an unknown action.
 * - When an action misses the table, [shareDetector] decides whether the intent is a share
 *   intake; on `true` the router returns [shareDestination] (null = no share intake).
 *
 * @property actionTable `Intent.getAction()` → [D].
 * @property defaultDestination destination when nothing else matches.
 * @property shareDestination [D] for share intake; `null` = no share intake.
 * @property shareDetector whether an unmatched intent is a share intake.
 */
class IntentRouter<D>(
    private val actionTable: Map<String, D>,
    private val defaultDestination: D,
    private val shareDestination: D? = null,
    private val shareDetector: (Intent) -> Boolean = { false },
) {
    /**
     * Resolves [intent] to a destination via [actionTable]; a null intent or unknown action falls
     * to [defaultDestination].
     */
    public fun route(intent: Intent?): D {
        if (intent == null) return defaultDestination
        // A missing action is looked up as null, and since keys are non-null it always misses and
        // moves on to share detection.
        actionTable[intent.action]?.let { return it }
        // Checked after the action lookup, so an explicit table entry always wins.
        if (shareDestination != null && shareDetector(intent)) return shareDestination
        // Also reached when shareDestination is null, in which case shareDetector is never called.
        return defaultDestination
    }
}
