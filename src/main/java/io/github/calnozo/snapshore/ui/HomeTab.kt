package io.github.calnozo.snapshore.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import io.github.calnozo.snapshore.Hub
import io.github.calnozo.snapshore.R
import io.github.calnozo.snapshore.net.Address
import io.github.calnozo.snapshore.ui.components.ButtonVariant
import io.github.calnozo.snapshore.ui.components.CardTone
import io.github.calnozo.snapshore.ui.components.Headline
import io.github.calnozo.snapshore.ui.components.InfoRow
import io.github.calnozo.snapshore.ui.components.Label
import io.github.calnozo.snapshore.ui.components.Notice
import io.github.calnozo.snapshore.ui.components.NoticeTone
import io.github.calnozo.snapshore.ui.components.Ring
import io.github.calnozo.snapshore.ui.components.RoundButton
import io.github.calnozo.snapshore.ui.components.SnapshoreButton
import io.github.calnozo.snapshore.ui.components.SnapshoreCard
import io.github.calnozo.snapshore.ui.components.Stat
import io.github.calnozo.snapshore.ui.components.Tag
import io.github.calnozo.snapshore.ui.components.TagTone
import io.github.calnozo.snapshore.ui.theme.Snapshore
import io.github.calnozo.snapshore.ui.theme.SnapshoreDimens
import io.github.calnozo.snapshore.ui.theme.SnapshoreType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The Home tab: the hero (the pairing code while waiting, the laptop once connected or sending,
 * or no network), the safe counts, the phone's addresses and the cable steps.
 */
@Composable
fun HomeTab(state: Hub.State, access: Access, onChoose: () -> Unit, onSettings: () -> Unit) {
    val c = Snapshore.colors
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    val hero = HomeState.hero(
        hasNetwork = state.addresses.isNotEmpty(), code = state.code?.text, codeExpiresAt = state.code?.expiresAt ?: 0,
        lastLaptop = state.lastLaptop, lastSeen = state.lastSeen, lastTransfer = state.lastTransfer,
        inFlight = state.inFlight, files = state.sentFiles, bytes = state.sentBytes,
        bytesPerSecond = state.bytesPerSecond, now = now,
    )
    val waiting = hero is Hero.Waiting
    LaunchedEffect(waiting, state.lastSeen, state.lastTransfer) {
        now = System.currentTimeMillis()
        // The countdown ticks each second, and only while it shows.
        while (waiting) { delay(1000); now = System.currentTimeMillis() }
        // A laptop's hero lapses without any state change (sending 3 s after the last transfer,
        // connected 30 s after the last contact), so `now` is read again at each of those moments.
        for (end in listOf(state.lastTransfer + HomeState.SENDING_MS, state.lastSeen + HomeState.CONNECTED_MS).sorted()) {
            delay(end - now); now = System.currentTimeMillis()
        }
    }

    // (on phone, safe, not yet) and the newest photo. The library comes with the server, so both
    // are read again once it runs, and the counts whenever the marks change.
    var stats by remember { mutableStateOf<Triple<Int, Int, Int>?>(null) }
    var newest by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(state.marks, state.running) {
        val (safe, all) = withContext(Dispatchers.IO) { loadSafeCount() }
        stats = HomeState.stats(safe, all)
        newest = withContext(Dispatchers.IO) { firstPhotoId() }
    }
    // The name of the file being sent, looked up off the main thread.
    var file by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(state.currentAsset) {
        file = state.currentAsset?.let { id -> withContext(Dispatchers.IO) { currentFileAsset(id) } }
            ?.resources?.firstOrNull()?.name
    }

    Page {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Wordmark(Modifier.weight(1f))
            RoundButton(R.drawable.ic_gear, stringResource(R.string.tab_settings), onSettings)
        }
        if (state.failed) {
            Notice(
                stringResource(R.string.server_failed_title), stringResource(R.string.server_failed_body),
                tone = NoticeTone.Danger, icon = R.drawable.ic_alert,
            )
        }
        if (access == Access.Partial) {
            Notice(
                stringResource(R.string.access_partial_title), stringResource(R.string.access_partial_body),
                tone = NoticeTone.Warn, icon = R.drawable.ic_info,
            ) { SnapshoreButton(stringResource(R.string.access_choose), onChoose, variant = ButtonVariant.Dark, small = true) }
        }
        HeroCard(hero, stats, newest, file)
        stats?.let { (all, safe, not) ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(SnapshoreDimens.space2)) {
                Stat(Format.count(all), stringResource(R.string.stat_on_phone), Modifier.weight(1f))
                Stat(Format.count(safe), stringResource(R.string.stat_safe), Modifier.weight(1f))
                Stat(Format.count(not), stringResource(R.string.stat_not), Modifier.weight(1f))
            }
        }

        Label(stringResource(R.string.address_label), Modifier.padding(top = SnapshoreDimens.space2))
        SnapshoreCard(Modifier.fillMaxWidth(), tone = CardTone.Outline) {
            if (state.addresses.isEmpty()) {
                BasicText(stringResource(R.string.address_none), style = SnapshoreType.body.copy(color = c.muted))
            }
            state.addresses.forEach { AddressRow(it, state.port) }
        }

        Label(stringResource(R.string.cable_label), Modifier.padding(top = SnapshoreDimens.space2))
        SnapshoreCard(Modifier.fillMaxWidth(), tone = CardTone.Outline) {
            listOf(R.string.cable_step1, R.string.cable_step2, R.string.cable_step3, R.string.cable_step4).forEachIndexed { i, step ->
                Row(horizontalArrangement = Arrangement.spacedBy(SnapshoreDimens.space3), verticalAlignment = Alignment.CenterVertically) {
                    // The number is only drawn: screen readers read the steps in order and would
                    // otherwise meet stray digits.
                    Tag("${i + 1}", Modifier.clearAndSetSemantics {}, tone = TagTone.Card)
                    BasicText(stringResource(step), Modifier.weight(1f), style = SnapshoreType.bodySm.copy(color = c.ink2))
                }
            }
            BasicText(stringResource(R.string.cable_windows), style = SnapshoreType.bodySm.copy(color = c.muted))
            BasicText(stringResource(R.string.cable_note), style = SnapshoreType.bodySm.copy(color = c.muted))
        }
    }
}

@Composable
private fun HeroCard(hero: Hero, stats: Triple<Int, Int, Int>?, newest: String?, file: String?) {
    val c = Snapshore.colors
    SnapshoreCard(Modifier.fillMaxWidth(), tone = if (hero is Hero.NoNetwork) CardTone.Outline else CardTone.Surface) {
        when (hero) {
            is Hero.Waiting -> {
                Tag(stringResource(R.string.hero_ready), icon = R.drawable.ic_wifi)
                Headline(stringResource(R.string.hero_waiting), stringResource(R.string.hero_waiting_accent))
                BasicText(stringResource(R.string.hero_waiting_state), style = SnapshoreType.body.copy(color = c.muted))
                Label(stringResource(R.string.code_label), Modifier.padding(top = SnapshoreDimens.space2))
                // The halves sit apart so the code reads as two short groups.
                val (left, right) = HomeState.codeHalves(hero.code)
                Row(horizontalArrangement = Arrangement.spacedBy(SnapshoreDimens.space2)) {
                    listOf(left, right).forEach {
                        BasicText(
                            it,
                            Modifier.clip(RoundedCornerShape(SnapshoreDimens.radiusXs)).background(c.bg)
                                .padding(horizontal = 14.dp, vertical = SnapshoreDimens.space2),
                            style = SnapshoreType.code.copy(color = c.ink),
                        )
                    }
                }
                BasicText(stringResource(R.string.code_hint), style = SnapshoreType.bodySm.copy(color = c.muted))
                val countdown = HomeState.countdown(hero.seconds)
                // The ring shows the bare countdown; a screen reader hears the whole sentence.
                val spoken = stringResource(R.string.pair_new_left, countdown)
                Row(horizontalArrangement = Arrangement.spacedBy(SnapshoreDimens.space3), verticalAlignment = Alignment.CenterVertically) {
                    Ring(hero.progress, countdown, Modifier.semantics { contentDescription = spoken })
                    InfoText(stringResource(R.string.pair_new), stringResource(R.string.pair_new_body), Modifier.weight(1f))
                }
            }
            is Hero.Connected -> {
                Tag(stringResource(R.string.hero_connected_state), icon = R.drawable.ic_check)
                Headline(stringResource(R.string.hero_connected), stringResource(R.string.hero_connected_accent, hero.laptop))
                stats?.let { (all, safe, not) ->
                    Row(horizontalArrangement = Arrangement.spacedBy(SnapshoreDimens.space3), verticalAlignment = Alignment.CenterVertically) {
                        newest?.let { Thumb(it, 160, Modifier.size(56.dp).clip(RoundedCornerShape(SnapshoreDimens.radiusTile))) }
                        InfoText(
                            stringResource(R.string.hero_safe),
                            pluralStringResource(R.plurals.hero_connected_safe, safe, Format.count(safe)),
                            Modifier.weight(1f),
                        )
                    }
                    if (all > 0 && not == 0) Tag(stringResource(R.string.hero_caught_up), tone = TagTone.Dark, icon = R.drawable.ic_check)
                }
                BasicText(stringResource(R.string.screen_off), style = SnapshoreType.bodySm.copy(color = c.muted))
            }
            is Hero.Sending -> {
                Tag(stringResource(R.string.hero_sending, hero.laptop), icon = R.drawable.ic_transfer)
                BasicText(
                    pluralStringResource(R.plurals.hero_sent, hero.files.toInt(), Format.count(hero.files), Format.bytes(hero.bytes)),
                    style = SnapshoreType.title.copy(color = c.ink),
                )
                Tag(stringResource(R.string.hero_speed, Format.bytes(hero.bytesPerSecond)), tone = TagTone.Card)
                file?.let { BasicText(stringResource(R.string.hero_file_detail, it), style = SnapshoreType.bodySm.copy(color = c.ink2)) }
                BasicText(stringResource(R.string.screen_off), style = SnapshoreType.bodySm.copy(color = c.muted))
            }
            Hero.NoNetwork -> {
                Tag(stringResource(R.string.hero_offline_eyebrow), tone = TagTone.Warn, icon = R.drawable.ic_wifi)
                Headline(stringResource(R.string.hero_offline), stringResource(R.string.hero_offline_accent))
                BasicText(stringResource(R.string.hero_offline_state), style = SnapshoreType.body.copy(color = c.muted))
            }
        }
    }
}

/** A title over a muted line, as InfoRow draws them but without its icon. */
@Composable
private fun InfoText(title: String, detail: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        BasicText(title, style = SnapshoreType.titleSm.copy(color = Snapshore.colors.ink))
        BasicText(detail, style = SnapshoreType.bodySm.copy(color = Snapshore.colors.muted))
    }
}

/** One address with the server's port, and a button that copies the two together. */
@Composable
private fun AddressRow(address: Address, port: Int) {
    val clipboard = LocalClipboardManager.current
    val text = "${address.host}:$port"
    var copied by remember(text) { mutableStateOf(false) }
    // "Copied" stands for a moment, then the button reads "Copy" again.
    LaunchedEffect(copied) { if (copied) { delay(2000); copied = false } }
    InfoRow(if (address.cable) R.drawable.ic_plug else R.drawable.ic_wifi, stringResource(address.label), text) {
        SnapshoreButton(
            stringResource(if (copied) R.string.address_copied else R.string.address_copy),
            { clipboard.setText(AnnotatedString(text)); copied = true },
            variant = ButtonVariant.Ghost, small = true,
        )
    }
}
