package me.raltatia.dojo2daily.ui.habits

/** Default per-item value for a habit group section's list items: always null. */
private object HabitGroupSectionDefaultKey : ((Any?) -> Any?) {
    /**
     * The argument is ignored, so every item gets the same null value.
     */
    override fun invoke(item: Any?): Any? = null
}
