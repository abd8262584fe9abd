package io.github.calnozo.snapshore.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

import io.github.calnozo.snapshore.Hub
import io.github.calnozo.snapshore.R
import io.github.calnozo.snapshore.pairing.Laptops
import io.github.calnozo.snapshore.ui.components.ButtonVariant
import io.github.calnozo.snapshore.ui.components.CardTone
import io.github.calnozo.snapshore.ui.components.Headline
import io.github.calnozo.snapshore.ui.components.InfoRow
import io.github.calnozo.snapshore.ui.components.Sheet
import io.github.calnozo.snapshore.ui.components.SnapshoreButton
import io.github.calnozo.snapshore.ui.components.SnapshoreCard
import io.github.calnozo.snapshore.ui.components.Tag
import io.github.calnozo.snapshore.ui.theme.Snapshore
import io.github.calnozo.snapshore.ui.theme.SnapshoreType

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.delay

/** Locale.US pins month names, as the Photos tab does. */
private val DAY = DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)

/**
 * The Laptops tab: each paired laptop with the day it was paired, the one in touch now, and
 * forget, which a sheet confirms first.
 */
@Composable
fun LaptopsTab(state: Hub.State, onForget: (String) -> Unit) {
    val c = Snapshore.colors
    var forget by remember { mutableStateOf<Laptops.Laptop?>(null) }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // "Connected now" lapses 30 s after the last contact without any state change, so `now` is
    // read again at that moment.
    LaunchedEffect(state.lastSeen) {
        now = System.currentTimeMillis()
        delay(state.lastSeen + HomeState.CONNECTED_MS - now)
        now = System.currentTimeMillis()
    }
    Box(Modifier.fillMaxSize()) {
        // While the sheet is open the page behind it is hidden from screen readers, so its own
        // Forget buttons are not mistaken for the sheet's.
        Box(if (forget != null) Modifier.clearAndSetSemantics {} else Modifier) {
            Page {
                Headline(stringResource(R.string.laptops_headline), stringResource(R.string.laptops_headline_accent))
                BasicText(stringResource(R.string.laptops_body), style = SnapshoreType.body.copy(color = c.muted))
                if (state.laptops.isEmpty()) {
                    SnapshoreCard(Modifier.fillMaxWidth(), tone = CardTone.Outline) {
                        InfoRow(R.drawable.ic_laptopoff, stringResource(R.string.laptops_none), null)
                    }
                }
                state.laptops.forEach { laptop ->
                    val paired = Instant.ofEpochMilli(laptop.paired).atZone(ZoneId.systemDefault()).format(DAY)
                    SnapshoreCard(Modifier.fillMaxWidth(), tone = CardTone.Outline) {
                        InfoRow(R.drawable.ic_laptop, laptop.name, stringResource(R.string.laptop_paired, paired)) {
                            SnapshoreButton(stringResource(R.string.laptop_forget), { forget = laptop }, variant = ButtonVariant.Ghost, small = true)
                        }
                        if (laptop.name == state.lastLaptop && now - state.lastSeen < HomeState.CONNECTED_MS) {
                            Tag(stringResource(R.string.laptop_now), icon = R.drawable.ic_check)
                        }
                    }
                }
            }
        }
        forget?.let { laptop ->
            BackHandler { forget = null }
            Sheet(onDismiss = { forget = null }) {
                BasicText(stringResource(R.string.laptop_forget_title, laptop.name), style = SnapshoreType.title.copy(color = c.ink))
                BasicText(stringResource(R.string.laptop_forget_body), style = SnapshoreType.body.copy(color = c.muted))
                SnapshoreButton(
                    stringResource(R.string.laptop_forget),
                    { onForget(laptop.id); forget = null },
                    Modifier.fillMaxWidth(), variant = ButtonVariant.Danger, large = true,
                )
                SnapshoreButton(stringResource(R.string.laptop_forget_cancel), { forget = null }, Modifier.fillMaxWidth(), variant = ButtonVariant.Ghost)
                // AppFrame's tab bar floats over the bottom of every tab (64dp high, 12dp above
                // the edge); this keeps the buttons clear of it.
                Spacer(Modifier.windowInsetsPadding(WindowInsets.navigationBars).height(76.dp))
            }
        }
    }
}
