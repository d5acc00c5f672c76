/*
 * Draws a screen header: the title and subtitle in the theme's type styles, then a short bar
 * coloured with the accent of the season periodForDate picks for viewedDate. The bar follows the
 * date being viewed and not the current date.
 */
package me.raltatia.dojo2core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import java.time.LocalDate

import me.raltatia.dojo2core.ui.theme.periodForDate

/** A screen's title ([systemName]) and [subtitle] over an accent bar in the accent of [viewedDate]'s season. */
@Composable
fun ScreenHeader(
    systemName: String,
    subtitle: String,
    viewedDate: LocalDate,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(systemName, style = MaterialTheme.typography.headlineSmall)
        Text(subtitle, style = MaterialTheme.typography.bodyMedium)
        // An empty Column stands in for the bar. Its 48 by 3 dp size and its colour come only from
        // the modifier chain, and the test tag lets UI tests find it.
        Column(
            Modifier.padding(top = 4.dp).width(48.dp).height(3.dp)
                .background(periodForDate(viewedDate).palette.accent)
                .testTag(ScreenHeaderTags.ACCENT),
        ) {}
    }
}
