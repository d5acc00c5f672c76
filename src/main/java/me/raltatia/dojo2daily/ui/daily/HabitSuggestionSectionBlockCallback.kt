package me.raltatia.dojo2daily.ui.daily

import me.raltatia.dojo2daily.domain.label.BlockId

/**
 * A no-op block callback for the habit suggestion section.
 */
internal val HabitSuggestionSectionBlockCallback: (BlockId, String?, Int?) -> Unit = { _, _, _ -> }
