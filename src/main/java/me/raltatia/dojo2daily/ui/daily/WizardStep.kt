/*
 * Lists the two wizard steps, with CheckIn declared before Mode.
 */
package me.raltatia.dojo2daily.ui.daily

internal enum class WizardStep {
    CheckIn,
    Mode,
}
