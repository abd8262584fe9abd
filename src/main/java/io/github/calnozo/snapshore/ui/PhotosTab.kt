/*
 * Shows the library's assets as a three-column grid grouped under month headers, with a
 * safe-folder summary, filter chips and a full-screen viewer for one asset. loadMore fetches pages
 * into one snapshot list. That list shares a nullable cursor and a done flag, which both the
 * scroll collector and the fill effect drive. Hub.safeOn gives each asset a safety bit, and the
 * active filter turns those bits into a list of asset indices. Those indices are then grouped into
 * header and cell entries for the grid. Tapping a cell stores its index, which reports full-screen
 * mode to the host and opens Viewer until it is closed.
 */
package io.github.calnozo.snapshore.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em

import io.github.calnozo.snapshore.Hub
import io.github.calnozo.snapshore.R
import io.github.calnozo.snapshore.server.Asset
import io.github.calnozo.snapshore.ui.components.Chip
import io.github.calnozo.snapshore.ui.components.Headline
import io.github.calnozo.snapshore.ui.components.Icon
import io.github.calnozo.snapshore.ui.components.InfoRow
import io.github.calnozo.snapshore.ui.components.Notice
import io.github.calnozo.snapshore.ui.components.NoticeTone
import io.github.calnozo.snapshore.ui.components.Progress
import io.github.calnozo.snapshore.ui.components.RoundButton
import io.github.calnozo.snapshore.ui.components.SnapshoreCard
import io.github.calnozo.snapshore.ui.components.Tag
import io.github.calnozo.snapshore.ui.theme.Snapshore
import io.github.calnozo.snapshore.ui.theme.SnapshoreDimens
import io.github.calnozo.snapshore.ui.theme.SnapshoreType

import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Number of assets asked for in each page query in loadMore.
 */
private const val PAGE = 300
/**
 * Month header text, later split on its space into the two Headline parts. Locale.US fixes English
 * month names whatever the device locale is.
 */
private val MONTH = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US)
/**
 * Full date-and-time line for the viewer's calendar row, also fixed to English names.
 */
private val LONG = DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy · h:mm a", Locale.US)

/**
 * Any created value that OffsetDateTime.parse rejects, such as one with no offset or an empty one,
 * falls back to "", which the grouping treats as a month of its own.
 */
private fun monthOf(a: Asset): String =
    try { OffsetDateTime.parse(a.created).format(MONTH) } catch (e: Exception) { "" }

/**
 * The grid's one page loader: appends the page after [next] to [out] and moves the cursor on.
 */
internal suspend fun loadMore(out: SnapshotStateList<Asset>, doneFlag: MutableState<Boolean>, next: MutableState<String?>) {
    // After the last page has been appended, further calls do nothing, so the scroll and fill
    // triggers can fire freely.
    if (doneFlag.value) return
    // With no library on the hub, the call returns without loading and without setting the done
    // flag. Hub.library is read once, so the same object serves the whole call.
    val lib = Hub.library ?: return
    // Page query on IO; the list and cursor are updated on the calling coroutine.
    val after = next.value
    // Nothing is changed before the query returns, so a query that throws leaves the list, the
    // cursor and the flag as they were.
    val p = withContext(Dispatchers.IO) { lib.page(after, PAGE) }
    // The grid's collector and the fill effect may both ask at once, and resume on different
    // threads: only the first answer for a cursor is kept, or the same page would be appended twice.
    synchronized(out) {
        // Example: two calls both captured cursor X, and the first appended its page and moved
        // next on to Y. The second then sees next != X and drops its copy.
        if (doneFlag.value || next.value != after) return
        // A null cursor from the page marks the end, and setting done here stops later calls at
        // the first check. The first call passes a null cursor because next starts as null.
        out.addAll(p.assets); next.value = p.next; doneFlag.value = p.next == null
    }
}

@Composable
fun PhotosTab(onFullScreen: (Boolean) -> Unit) {
    val c = Snapshore.colors
    // Loaded assets in query order. Positions in this list are the indices that safe, shown, cells
    // and open all use.
    val assets = remember { mutableStateListOf<Asset>() }
    val next = remember { mutableStateOf<String?>(null) }
    // Kept as a MutableState so loadMore can set it, while done is the read-only view used during
    // composition.
    val doneFlag = remember { mutableStateOf(false) }
    val done by doneFlag
    // Index into assets of the asset shown full-screen, or null while the grid is showing.
    var open by remember { mutableStateOf<Int?>(null) }
    var filter by remember { mutableStateOf(SafeFilter.All) }
    // Safe / total counts are computed on the IO dispatcher and recomputed when the hub's marks change.
    var counts by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val marks = Hub.state.marks
    val grid = rememberLazyGridState()
    // counts stays null until the first result arrives, which hides the readout and chips. Keying
    // on marks cancels a running count and starts a new one whenever marks change.
    LaunchedEffect(marks) { counts = withContext(Dispatchers.IO) { safeCountIfLinked() } }

    // Lets the fill effect call loadMore with this composable's three state holders.
    suspend fun more() = loadMore(assets, doneFlag, next)

    // Load the next page as the grid scrolls towards its end.
    LaunchedEffect(grid) {
        // snapshotFlow emits a new pair only when one of its parts changes. The pair holds the
        // index of the last visible item (0 when none is visible) and the grid's total item count,
        // which includes the top item and month headers.
        snapshotFlow { (grid.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) to grid.layoutInfo.totalItemsCount }
            .collect(PhotosMoreCollector(assets, doneFlag, next))
    }

    // Which cells the active filter leaves visible. The safety bit is memoised per asset and
    // recomputed when the asset count or the marks change.
    val safe = remember(assets.size, marks) { assets.map { Hub.safeOn(it).isNotEmpty() } }
    // shown holds indices into assets, as the cells read assets[p] with them. It is rebuilt when
    // the filter or the safe list changes.
    val shown = remember(filter, safe) { PhotosState.shown(safe, filter) }
    // Keep paging while the filtered set still needs more cells.
    LaunchedEffect(shown.size, done) {
        // Keyed on shown.size and done, so any append that changes the shown count or the done
        // flag reruns the check. A filter that hides most assets therefore keeps paging until
        // needsMore returns false.
        if (PhotosState.needsMore(shown.size, done)) more()
    }

    // Group the shown cells into runs under a month header.
    val cells = remember(shown) {
        // Each entry is either (index, "") for an asset cell or (-1, month) for a header. Example:
        // months A, A, B for indices 0, 1, 2 give (-1,A), (0,""), (1,""), (-1,B), (2,""). Because
        // last starts as "", leading assets whose month is "" get no header.
        buildList {
            var last = ""
            for (p in shown) { val m = monthOf(assets[p]); if (m != last) { add(-1 to m); last = m }; add(p to "") }
        }
    }

    // Three fixed columns, with 120dp of bottom padding below the last row.
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing),
        state = grid,
        contentPadding = PaddingValues(start = 18.dp, top = SnapshoreDimens.space1, end = 18.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Full-width first item with no key, holding the headline, readout, chips and empty-state
        // text.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(modifier = Modifier.padding(bottom = SnapshoreDimens.space1), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Headline(stringResource(R.string.photos_headline), stringResource(R.string.photos_headline_accent))

                // Safe-folder readout, shown once the counts have loaded.
                SnapshoreCard(Modifier.fillMaxWidth()) {
                    // The zero defaults only satisfy the layout, since the row and bar below are
                    // drawn only once counts is set.
                    val safeCount = counts?.first ?: 0
                    val total = counts?.second ?: 0
                    if (counts != null) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(SnapshoreDimens.space3)) {
                            BasicText(
                                stringResource(R.string.photos_safe_summary, Format.count(safeCount), Format.count(total)),
                                style = SnapshoreType.body.copy(color = c.ink, fontWeight = FontWeight.Medium),
                                modifier = Modifier.weight(1f),
                            )
                            Tag(stringResource(R.string.photos_percent, PhotosState.percent(safeCount, total)))
                        }
                        // A zero total gives an empty bar, where 0f/0 would otherwise be NaN.
                        Progress(fraction = if (total > 0) safeCount.toFloat() / total else 0f)
                    }
                    // The free hint shows even before the counts load.
                    BasicText(
                        stringResource(R.string.photos_free_hint),
                        style = SnapshoreType.bodySm.copy(color = c.muted),
                    )
                }

                // Safe filter chips, shown once the counts have loaded.
                counts?.let { (safeCount, total) ->
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(SnapshoreDimens.space2),
                    ) {
                        // The middle chip shows total minus safe: 120 total and 45 safe show 120,
                        // 75 and 45. Tapping a chip sets the filter, which rebuilds shown and then
                        // cells.
                        Chip(stringResource(R.string.photos_filter_all), Format.count(total),
                            on = filter == SafeFilter.All) { filter = SafeFilter.All }
                        Chip(stringResource(R.string.photos_filter_not), Format.count(total - safeCount),
                            on = filter == SafeFilter.NotYet) { filter = SafeFilter.NotYet }
                        Chip(stringResource(R.string.photos_filter_safe), Format.count(safeCount),
                            on = filter == SafeFilter.Safe) { filter = SafeFilter.Safe }
                    }
                }

                // The empty messages appear only once paging is done, so a first page still in
                // flight shows neither. An empty library takes precedence over an empty filter.
                if (done && assets.isEmpty()) {
                    BasicText(stringResource(R.string.photos_empty), style = SnapshoreType.body.copy(color = c.muted))
                } else if (done && shown.isEmpty()) {
                    BasicText(stringResource(R.string.photos_filter_empty), style = SnapshoreType.body.copy(color = c.muted))
                }
            }
        }

        // i is the position within cells, so a header's key changes when entries before it appear
        // or disappear.
        cells.forEachIndexed { i, (p, month) ->
            if (p < 0) {
                // The key prefix "m" keeps header keys apart from asset ids, and the header's place
                // keeps two runs of one month apart (an item of another or no month between them).
                // With an empty month text, both name and year render as "".
                item(key = "m$i", span = { GridItemSpan(maxLineSpan) }) {
                    // "name year" text splits into the two Headline parts, and only the first two
                    // pieces are used.
                    val parts = month.split(" ")
                    Headline(
                        parts.firstOrNull().orEmpty(), parts.getOrNull(1).orEmpty(),
                        modifier = Modifier.padding(start = 2.dp, top = SnapshoreDimens.space3, bottom = SnapshoreDimens.space1),
                        style = SnapshoreType.titleLg.copy(fontSize = SnapshoreType.titleLg.fontSize * 0.79f, lineHeight = SnapshoreType.titleLg.lineHeight * 0.85f),
                    )
                }
            } else {
                // p indexes both assets and safe, and safe is rebuilt whenever assets.size
                // changes, so the two stay aligned.
                val a = assets[p]
                val isSafe = safe[p]
                // Keying on the asset id keeps each cell's remembered state when pages are
                // appended or the filter changes.
                item(key = a.id) {
                    // The display name is the first resource's name, or the asset id when it has
                    // no resources.
                    val name = a.resources.firstOrNull()?.name ?: a.id
                    // Spoken safe-folder status for screen readers.
                    val cdState = stringResource(
                        if (isSafe) R.string.photo_safe_mark else R.string.photo_not_mark,
                        name,
                    )
                    // Square rounded cell; a tap opens the viewer by storing the asset's index.
                    Box(
                        modifier = Modifier.aspectRatio(1f).clip(RoundedCornerShape(8.dp))
                            .clickable { open = p }
                            .semantics { contentDescription = cdState },
                    ) {
                        // Grid thumbnails are requested at 240, while the viewer asks for 1600.
                        Thumb(a.id, 240, Modifier.matchParentSize())
                        // Check mark on lime for assets in a safe folder; a dimmed laptop-off for the rest.
                        Box(
                            modifier = Modifier.align(Alignment.BottomEnd).padding(5.dp).size(20.dp)
                                .clip(CircleShape)
                                .background(if (isSafe) c.lime else c.black.copy(alpha = 0.7f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                if (isSafe) R.drawable.ic_check else R.drawable.ic_laptopoff,
                                size = 12.dp,
                                tint = if (isSafe) c.onLime else c.white,
                            )
                        }
                        // Only videos with a known duration get a badge.
                        if (a.kind == "video" && a.duration != null) {
                            val d = a.duration.toLong()
                            // Minutes:seconds with zero-padded seconds: 125 gives "2:05", and 3725
                            // gives "62:05" because minutes are not folded into hours.
                            val dur = "${d / 60}:" + (d % 60).toString().padStart(2, '0')
                            BasicText(dur, modifier = Modifier.align(Alignment.BottomStart).padding(start = 6.dp, bottom = 5.dp),
                                style = SnapshoreType.label.copy(color = c.white, letterSpacing = 0.em,
                                    shadow = Shadow(color = c.black.copy(alpha = 0.6f), blurRadius = 6f)))
                        }
                    }
                }
            }
        }
    }

    // Tell the host whether an asset is open full-screen.
    LaunchedEffect(open) { onFullScreen(open != null) }

    // Safe-folder names are read from Hub on each recomposition. Closing clears open, and the
    // effect above then reports false to the host.
    open?.let { i -> Viewer(assets[i], Hub.safeOn(assets[i])) { open = null } }
}

@Composable
private fun Viewer(a: Asset, safeOn: List<String>, onClose: () -> Unit) {
    val c = Snapshore.colors
    // While the viewer is composed, system back closes it rather than leaving the screen.
    BackHandler(onBack = onClose)
    val r = a.resources.firstOrNull()
    // A created value that cannot be parsed is shown as its raw string.
    val taken = try { OffsetDateTime.parse(a.created).format(LONG) } catch (e: Exception) { a.created }
    // Black full-size column in which the image area takes whatever height the detail panel
    // leaves.
    Column(Modifier.fillMaxSize().background(c.black).clickable(enabled = false) {}) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The large thumbnail is fitted whole on black rather than cropped as it is in the
            // grid.
            Thumb(a.id, 1600, Modifier.matchParentSize(), scale = ContentScale.Fit, ground = c.black)
            Row(Modifier.windowInsetsPadding(WindowInsets.safeDrawing).padding(SnapshoreDimens.space4)) {
                // The back button sits over the image, inset from the system bars.
                RoundButton(R.drawable.ic_back, stringResource(R.string.photos_back), onClick = onClose, ground = c.white.copy(alpha = 0.85f), tint = c.black)
            }
        }
        // Opaque bottom panel with the photo details.
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                .background(c.bg).windowInsetsPadding(WindowInsets.safeDrawing).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(SnapshoreDimens.space3),
        ) {
            // Date row, with the file name as detail when a first resource exists.
            InfoRow(R.drawable.ic_calendar, taken, detail = r?.name)
            // Formatted byte size, or empty when there is no resource or no size.
            val size = r?.size?.let { bytes -> Format.bytes(bytes) }.orEmpty()
            val kindIcon = if (a.kind == "video") R.drawable.ic_video else R.drawable.ic_image
            // The dimension row, with its size text and MIME detail, is skipped unless both width
            // and height are positive.
            if (a.width > 0 && a.height > 0) {
                // photo_size takes width, height and the size text as separate arguments.
                val meta = stringResource(R.string.photo_size, "${a.width}", "${a.height}", size)
                InfoRow(kindIcon, meta, detail = r?.mime)
            }
            // Assets in any safe folder get a success notice listing the folder names joined by
            // commas, and all others get the warning.
            if (safeOn.isNotEmpty()) {
                Notice(
                    stringResource(R.string.photo_safe_title, safeOn.joinToString(", ")),
                    stringResource(R.string.photo_safe_body),
                    icon = R.drawable.ic_shield, tone = NoticeTone.Success)
            } else {
                Notice(
                    stringResource(R.string.photo_not_title),
                    stringResource(R.string.photo_not_body),
                    icon = R.drawable.ic_laptopoff, tone = NoticeTone.Warn)
            }
        }
    }
}
