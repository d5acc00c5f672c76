package me.raltatia.dojo2daily.domain.model

/**
 * One warning with an optional suggestion.
 */
data class Warning(
    val index: Int,
    val message: String,
    val suggestion: String? = null,
    val suggestedStart: String? = null,
    /** "waypoint" | "banner". */
    val kind: String = "waypoint",
) {
    companion object {
        /**
         * Matches the banner value of kind; the default "waypoint" has no constant.
         */
        const val KIND_BANNER = "banner"
    }
}
