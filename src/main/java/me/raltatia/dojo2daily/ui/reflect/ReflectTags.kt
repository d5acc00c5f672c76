package me.raltatia.dojo2daily.ui.reflect

/**
 * testTags for the Daily Reflect screen.
 */
object ReflectTags {
    /**
     * testTags are matched as exact strings, so a changed value stops tests finding its node.
     */
    const val FORM = "reflect-form"
    const val SAVE = "reflect-save"
    const val SAVED = "reflect-saved"
    const val SUBMITTING = "reflect-submitting"
}
