/*
 * Composable screens for the app: a scrolling page shell, the wordmark, the tabbed main frame, the
 * welcome screen and the onboarding permissions screen, plus the mapping from each Need to its
 * string and icon resources. AppFrame keeps the selected tab key in saveable state, passes
 * Hub.State and the caller's callbacks to whichever tab is shown, and overlays a bottom TabBar on
 * it. PermissionsScreen turns each (Need, granted) pair into a card and picks that card's label
 * from granted, partial, need.special and the asked set. Need.title and Need.icon both read from
 * the private text() mapping, so one when expression holds every resource choice.
 */
package io.github.calnozo.snapshore.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.github.calnozo.snapshore.Hub
import io.github.calnozo.snapshore.R
import io.github.calnozo.snapshore.permissions.Need
import io.github.calnozo.snapshore.ui.components.Headline
import io.github.calnozo.snapshore.ui.components.ButtonVariant
import io.github.calnozo.snapshore.ui.components.IconWell
import io.github.calnozo.snapshore.ui.components.Notice
import io.github.calnozo.snapshore.ui.components.NoticeTone
import io.github.calnozo.snapshore.ui.components.SnapshoreButton
import io.github.calnozo.snapshore.ui.components.SnapshoreCard
import io.github.calnozo.snapshore.ui.components.Tab
import io.github.calnozo.snapshore.ui.components.TabBar
import io.github.calnozo.snapshore.ui.components.Tag
import io.github.calnozo.snapshore.ui.theme.Snapshore
import io.github.calnozo.snapshore.ui.theme.SnapshoreDimens
import io.github.calnozo.snapshore.ui.theme.SnapshoreType

/**
 * A tab/step page shell — scrolls, and pads content clear of the status bar. Children are the
 * page's sections; this carries only the shared padding and column rhythm.
 */
@Composable
fun Page(content: @Composable ColumnScope.() -> Unit) {
    // The padding modifiers come after verticalScroll, so the insets and padding belong to the
    // scrolled content and move with it; the 120.dp bottom padding lets the last section scroll
    // above anything overlaid at the bottom of the screen.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(start = 18.dp, top = SnapshoreDimens.space1, end = 18.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

/**
 * The Snapshore wordmark unit — logotype stacked over its tagline.
 */
@Composable
fun Wordmark(modifier: Modifier = Modifier) {
    // The painter is held in a value so its intrinsic size can set the aspect ratio; with the
    // height fixed at 26.dp, a 520×104 image has a ratio of 5 and is drawn 130.dp wide.
    val logo = painterResource(R.drawable.snapshore_wordmark)
    Column(modifier) {
        Image(
            logo,
            contentDescription = stringResource(R.string.app_name),
            modifier = Modifier.height(26.dp).aspectRatio(logo.intrinsicSize.width / logo.intrinsicSize.height),
        )
        BasicText(
            stringResource(R.string.tagline),
            style = SnapshoreType.bodySm.copy(color = Snapshore.colors.ink2),
        )
    }
}

/**
 * Root of the main app; the tab key picks one tab body, and every state value and callback given
 * to AppFrame is passed straight through to the tab that uses it.
 */
@Composable
fun AppFrame(
    state: Hub.State,
    access: Access,
    needs: List<Pair<Need, Boolean>>,
    onChoose: () -> Unit,
    onForget: (String) -> Unit,
    onAllowDelete: (Boolean) -> Unit,
    onTheme: (String) -> Unit,
    onOpenSettings: () -> Unit,
) {
    // rememberSaveable keeps the selected key across configuration changes; a value that matches
    // no branch below is shown as the home tab.
    var tab by rememberSaveable { mutableStateOf("home") }
    // The first argument of each Tab must match a string in the when below and the key TabBar
    // reports back through its callback; only the labels come from resources.
    val tabs = listOf(
        Tab("home", stringResource(R.string.tab_home), R.drawable.ic_home),
        Tab("photos", stringResource(R.string.tab_photos), R.drawable.ic_image),
        Tab("laptops", stringResource(R.string.tab_laptops), R.drawable.ic_laptop),
        Tab("settings", stringResource(R.string.tab_settings), R.drawable.ic_gear),
    )
    Box(Modifier.fillMaxSize().background(Snapshore.colors.bg)) {
        // Only PhotosTab sets this flag; it uses plain remember, so it is lost when state is
        // recreated and the bar shows again.
        var full by remember { mutableStateOf(false) }
        // The else branch covers "home" and any unknown key; HomeTab's trailing lambda switches
        // the frame to the settings tab.
        when (tab) {
            "photos" -> PhotosTab(onFullScreen = { full = it })
            "laptops" -> LaptopsTab(state, onForget)
            "settings" -> SettingsTab(state, needs, onAllowDelete, onTheme, onOpenSettings)
            else -> HomeTab(state, access, onChoose) { tab = "settings" }
        }
        // The bar is drawn after the tab body, so it sits on top of it at the bottom centre, and
        // it is left out completely while a photo is full screen.
        if (!full) {
            TabBar(
                tabs, tab, { tab = it },
                Modifier.align(Alignment.BottomCenter)
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(horizontal = SnapshoreDimens.space4, vertical = SnapshoreDimens.space3),
            )
        }
    }
}

/**
 * First-run screen with the app mark at the top start and the headline, body and start button
 * pinned to the bottom start; onStart is the only action.
 */
@Composable
fun WelcomeScreen(onStart: () -> Unit) {
    val c = Snapshore.colors
    // The gradient over solid black runs from lime at 35% alpha at the top, through transparent,
    // to opaque black, so the white text at the bottom always sits on black.
    Box(
        Modifier
            .fillMaxSize()
            .background(c.black)
            .background(
                Brush.verticalGradient(
                    listOf(c.lime.copy(alpha = 0.35f), c.black.copy(alpha = 0f), c.black),
                ),
            )
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(SnapshoreDimens.space6),
    ) {
        Image(
            painterResource(R.drawable.snapshore_mark), stringResource(R.string.app_name),
            modifier = Modifier.size(56.dp).clip(RoundedCornerShape(14.dp)),
        )
        // Aligned to BottomStart inside the same padded Box as the mark, so the two stay in
        // opposite corners whatever the screen height.
        Column(Modifier.align(Alignment.BottomStart), verticalArrangement = Arrangement.spacedBy(SnapshoreDimens.space4)) {
            Headline(stringResource(R.string.welcome_headline), stringResource(R.string.welcome_headline_accent), style = SnapshoreType.displayMd, ink = c.white)
            BasicText(
                stringResource(R.string.welcome_body),
                style = SnapshoreType.body.copy(color = c.white.copy(alpha = 0.85f)),
            )
            // The spacer adds to the spacedBy gaps, so the gap above the button is space4 + space2
            // + space4.
            Spacer(Modifier.height(SnapshoreDimens.space2))
            SnapshoreButton(stringResource(R.string.welcome_start), onStart, modifier = Modifier.fillMaxWidth(), large = true)
        }
    }
}

/**
 * Returns a string resource id, not text; call stringResource on it to get the title.
 */
fun Need.title(): Int = text().title

// Title, description and icon resources for each permission need.
private fun Need.text(): NeedText = when (this) {
    // The when has no else branch, so every Need value must have an entry here. Storage uses the
    // same image icon as Photos.
    Need.Photos -> NeedText(R.string.need_photos_title, R.string.need_photos_desc, R.drawable.ic_image)
    Need.Storage -> NeedText(R.string.need_storage_title, R.string.need_storage_desc, R.drawable.ic_image)
    Need.Notifications -> NeedText(R.string.need_notifications_title, R.string.need_notifications_desc, R.drawable.ic_bell)
    Need.MediaManagement -> NeedText(R.string.need_media_title, R.string.need_media_desc, R.drawable.ic_media)
}

fun Need.icon(): Int = text().icon

/**
 * Onboarding permissions — each need is a card with an icon well + copy + either an
 * "Allowed" tag once granted or a grant action ("Allow" or "Open settings"). The Continue
 * button is told whether every need is granted.
 */
@Composable
fun PermissionsScreen(
    needs: List<Pair<Need, Boolean>>,
    asked: Set<Need>,
    partial: Boolean,
    onGrant: (Need) -> Unit,
    onContinue: () -> Unit,
) {
    // Uses the same layout as Page, but draws its own background and keeps a 40.dp bottom padding
    // because no tab bar is shown over it.
    val c = Snapshore.colors
    Column(
        Modifier
            .fillMaxSize()
            .background(c.bg)
            .verticalScroll(rememberScrollState())
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(start = 18.dp, top = SnapshoreDimens.space1, end = 18.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Tag(stringResource(R.string.perms_eyebrow), icon = R.drawable.ic_lock)
        Headline(
            stringResource(R.string.perms_headline),
            stringResource(R.string.perms_headline_accent),
            after = " " + stringResource(R.string.perms_headline_after),
            style = SnapshoreType.headline,
        )
        BasicText(
            stringResource(R.string.access_body),
            style = SnapshoreType.body.copy(color = c.muted),
        )
        // One card per pair, in list order; the boolean alone chooses between the granted tag and
        // the action button.
        needs.forEach { (need, granted) ->
            val text = need.text()
            SnapshoreCard(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(SnapshoreDimens.space3)) {
                    // IconWell takes the same icon resource that Need.icon returns.
                    IconWell(text.icon, size = 44.dp, iconSize = 22.dp, radius = 14.dp, ground = c.limeSoft, tint = c.limeStrong)
                    Column(Modifier.weight(1f).padding(top = 2.dp), verticalArrangement = Arrangement.spacedBy(SnapshoreDimens.space2)) {
                        Column {
                            BasicText(
                                stringResource(text.title),
                                style = SnapshoreType.body.copy(color = c.ink, fontWeight = FontWeight.Medium),
                            )
                            BasicText(
                                stringResource(text.desc),
                                style = SnapshoreType.bodySm.copy(color = c.muted),
                            )
                        }
                        // A granted Photos need shows need_some instead of need_allowed when
                        // partial is true; every other granted need always shows need_allowed.
                        if (granted) {
                            Tag(
                                stringResource(if (need == Need.Photos && partial) R.string.need_some else R.string.need_allowed),
                                icon = R.drawable.ic_check,
                            )
                        } else {
                            // Special accesses and ones already asked for are offered through settings.
                            val allow = if (need.special || need in asked) R.string.access_open_settings else R.string.need_allow
                            // Whichever label is shown, the button calls onGrant with the same
                            // need, and the caller chooses whether to show the prompt or open
                            // settings.
                            SnapshoreButton(
                                stringResource(allow),
                                { onGrant(need) },
                                variant = ButtonVariant.Dark,
                                small = true,
                            )
                        }
                    }
                }
            }
        }
        // The warning depends only on partial, not on which needs are granted, and sits between
        // the cards and the Continue button.
        if (partial) {
            Notice(
                stringResource(R.string.access_partial_title),
                stringResource(R.string.access_partial_body),
                tone = NoticeTone.Warn,
                icon = R.drawable.ic_info,
            )
        }
        // The button is lit (lime) when every need is granted, including when needs is empty. onContinue is
        // passed either way.
        SnapshoreButton(
            stringResource(R.string.perms_continue),
            onContinue,
            large = true,
            modifier = Modifier.fillMaxWidth().padding(top = SnapshoreDimens.space1),
            variant = if (needs.all { it.second }) ButtonVariant.Lime else ButtonVariant.Ghost,
        )
    }
}
