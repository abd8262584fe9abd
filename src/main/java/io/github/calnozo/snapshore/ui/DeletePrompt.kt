/*
 * Shows a laptop's pending delete request as a sheet: the count, the days the items were taken,
 * their thumbnails, and buttons to trash or keep. takenDays reduces the assets' creation
 * timestamps to one or two formatted days. DeletePrompt loads the assets off the main thread
 * whenever the request changes, then hands the user's choice to onAnswer.
 */
package io.github.calnozo.snapshore.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import io.github.calnozo.snapshore.R
import io.github.calnozo.snapshore.server.Asset
import io.github.calnozo.snapshore.service.TrashBroker
import io.github.calnozo.snapshore.ui.components.ButtonVariant
import io.github.calnozo.snapshore.ui.components.Sheet
import io.github.calnozo.snapshore.ui.components.SnapshoreButton
import io.github.calnozo.snapshore.ui.components.Tag
import io.github.calnozo.snapshore.ui.components.TagTone
import io.github.calnozo.snapshore.ui.theme.Snapshore
import io.github.calnozo.snapshore.ui.theme.SnapshoreDimens
import io.github.calnozo.snapshore.ui.theme.SnapshoreType

import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Locale.US pins month names, as the Photos tab does. */
private val DAY = DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)

/**
 * The first and the last day [assets] were taken, oldest first: one day when all share it, none
 * when no date reads. Each date keeps its own offset, as the Photos viewer shows it.
 */
internal fun takenDays(assets: List<Asset>): List<String> {
    // Timestamps that do not parse as offset date-times are dropped, so a mix of readable and
    // unreadable dates still gives a span.
    val days = assets.mapNotNull { runCatching { OffsetDateTime.parse(it.created).toLocalDate() }.getOrNull() }
    // With no readable date, the list is empty and the prompt shows no day tag.
    val first = days.minOrNull() ?: return emptyList()
    // When first and last are the same local date, distinct leaves one entry; otherwise there are
    // two, oldest then newest.
    return listOf(first, days.max()).distinct().map { it.format(DAY) }
}

/**
 * A laptop's delete request, over whatever screen is open: the items, the days they were taken
 * and the two answers. Only the buttons answer; a tap on the scrim does nothing.
 */
@Composable
fun DeletePrompt(request: TrashBroker.Request, onAnswer: (Boolean) -> Unit) {
    val c = Snapshore.colors
    // Keyed on request, so a new request starts from an empty list instead of showing the previous
    // one's assets.
    var assets by remember(request) { mutableStateOf(emptyList<Asset>()) }
    // selectedAssets runs on the IO dispatcher. The effect is cancelled and restarted when request
    // changes.
    LaunchedEffect(request) { assets = withContext(Dispatchers.IO) { selectedAssets(request) } }
    val days = takenDays(assets)
    // An empty onDismiss keeps the sheet open on a scrim tap, so only the buttons or TrashBroker's
    // time-out end the laptop's wait.
    Sheet(onDismiss = {}) {
        // The count comes from request.total, not the loaded assets, so it is shown correctly
        // before they arrive.
        BasicText(
            pluralStringResource(R.plurals.delete_ask_title, request.total, request.total),
            style = SnapshoreType.title.copy(color = c.ink),
        )
        // Zero days shows no tag. One day and two days choose the single-day and range texts.
        when (days.size) {
            1 -> Tag(stringResource(R.string.delete_ask_day, days[0]), tone = TagTone.Card, icon = R.drawable.ic_calendar)
            2 -> Tag(stringResource(R.string.delete_ask_range, days[0], days[1]), tone = TagTone.Card, icon = R.drawable.ic_calendar)
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Keyed by asset id, so each thumbnail keeps its state as the row updates or scrolls.
            items(assets, key = { it.id }) {
                Thumb(it.id, 160, Modifier.size(72.dp).clip(RoundedCornerShape(SnapshoreDimens.radiusTile)))
            }
        }
        BasicText(stringResource(R.string.delete_ask_body), style = SnapshoreType.bodySm.copy(color = c.muted))
        SnapshoreButton(
            pluralStringResource(R.plurals.delete_ask_confirm, request.total, request.total),
            { onAnswer(true) },
            Modifier.fillMaxWidth(), variant = ButtonVariant.Danger, large = true,
        )
        // false sends keep, the same answer a time-out gives.
        SnapshoreButton(stringResource(R.string.delete_ask_keep), { onAnswer(false) }, Modifier.fillMaxWidth(), variant = ButtonVariant.Ghost)
    }
}
