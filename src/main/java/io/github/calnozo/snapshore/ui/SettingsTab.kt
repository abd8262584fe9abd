package io.github.calnozo.snapshore.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import io.github.calnozo.snapshore.Hub
import io.github.calnozo.snapshore.R
import io.github.calnozo.snapshore.permissions.Need
import io.github.calnozo.snapshore.ui.components.ButtonVariant
import io.github.calnozo.snapshore.ui.components.CardTone
import io.github.calnozo.snapshore.ui.components.Chip
import io.github.calnozo.snapshore.ui.components.InfoRow
import io.github.calnozo.snapshore.ui.components.Label
import io.github.calnozo.snapshore.ui.components.Notice
import io.github.calnozo.snapshore.ui.components.SnapshoreButton
import io.github.calnozo.snapshore.ui.components.SnapshoreCard
import io.github.calnozo.snapshore.ui.components.SnapshoreSwitch
import io.github.calnozo.snapshore.ui.theme.Snapshore
import io.github.calnozo.snapshore.ui.theme.SnapshoreDimens
import io.github.calnozo.snapshore.ui.theme.SnapshoreType

/**
 * The Settings tab: the theme, the allow-delete switch (or why there is none), the permission
 * needs with a way to the system settings, and the app's version.
 */
@Composable
fun SettingsTab(
    state: Hub.State,
    needs: List<Pair<Need, Boolean>>,
    onAllowDelete: (Boolean) -> Unit,
    onTheme: (String) -> Unit,
    onOpenSettings: () -> Unit,
) {
    val c = Snapshore.colors
    val context = LocalContext.current
    // A null versionName shows as an empty version.
    val version = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty() }
    Page {
        BasicText(stringResource(R.string.settings_headline), style = SnapshoreType.headline.copy(color = c.ink))

        Label(stringResource(R.string.appearance), Modifier.padding(top = SnapshoreDimens.space2))
        Row(horizontalArrangement = Arrangement.spacedBy(SnapshoreDimens.space2)) {
            // The values are what Hub keeps and SnapshoreTheme reads.
            listOf("system" to R.string.theme_system, "light" to R.string.theme_light, "dark" to R.string.theme_dark)
                .forEach { (theme, text) -> Chip(stringResource(text), null, on = state.theme == theme) { onTheme(theme) } }
        }

        if (state.deleteSupported) {
            SnapshoreCard(Modifier.fillMaxWidth(), tone = CardTone.Outline) {
                SnapshoreSwitch(state.allowDelete, onAllowDelete, stringResource(R.string.delete_label), stringResource(R.string.delete_desc))
                InfoRow(R.drawable.ic_laptop, stringResource(R.string.delete_from), stringResource(R.string.delete_from_laptop))
            }
        } else {
            Notice(
                stringResource(R.string.delete_unsupported_title), stringResource(R.string.delete_unsupported_body),
                Modifier.fillMaxWidth(), icon = R.drawable.ic_info,
            )
        }

        Label(stringResource(R.string.permissions), Modifier.padding(top = SnapshoreDimens.space2))
        SnapshoreCard(Modifier.fillMaxWidth(), tone = CardTone.Outline) {
            needs.forEach { (need, granted) ->
                InfoRow(
                    need.icon(), stringResource(need.title()),
                    stringResource(if (granted) R.string.need_allowed else R.string.need_not_allowed),
                )
            }
            SnapshoreButton(stringResource(R.string.access_open_settings), onOpenSettings, variant = ButtonVariant.Dark, small = true)
        }

        Label(stringResource(R.string.about), Modifier.padding(top = SnapshoreDimens.space2))
        SnapshoreCard(Modifier.fillMaxWidth(), tone = CardTone.Outline) {
            BasicText(stringResource(R.string.about_body), style = SnapshoreType.bodySm.copy(color = c.ink2))
            BasicText(stringResource(R.string.about_version, version), style = SnapshoreType.data.copy(color = c.muted))
        }
    }
}
