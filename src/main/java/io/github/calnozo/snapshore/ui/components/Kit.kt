/*
 * Small Compose building blocks that read colors, sizes and text styles from the Snapshore theme
 * objects at composition time. Icon is the shared leaf: RoundButton, IconWell and TabBar draw with
 * it, and InfoRow draws with it through IconWell. None of these functions keeps its own state.
 * Chip and TabBar get their selection from the caller and report taps through callbacks. Sheet
 * covers the whole area it is placed in, and it stays on screen until the caller stops composing
 * it in response to onDismiss.
 */
package io.github.calnozo.snapshore.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import io.github.calnozo.snapshore.ui.theme.Snapshore
import io.github.calnozo.snapshore.ui.theme.SnapshoreDimens
import io.github.calnozo.snapshore.ui.theme.SnapshoreType

/**
 * One fully rounded shape is shared by Progress, Chip, TabBar and the Sheet handle, so changing it
 * changes all of them at once.
 */
private val Pill = RoundedCornerShape(SnapshoreDimens.radiusFull)

// ── Icon ──
@Composable
fun Icon(icon: Int, modifier: Modifier = Modifier, size: Dp = 20.dp, tint: Color = Snapshore.colors.ink) {
    // The image is marked decorative with a null description, so callers that need a spoken label
    // add it to a parent, as RoundButton does. ColorFilter.tint uses SrcIn blending by default, so
    // every opaque pixel takes the tint color and keeps its alpha.
    Image(painterResource(icon), contentDescription = null, modifier = modifier.size(size), colorFilter = ColorFilter.tint(tint))
}

// ── RoundButton — floating circular action ──
@Composable
fun RoundButton(icon: Int, label: String, onClick: () -> Unit, modifier: Modifier = Modifier, ground: Color = Snapshore.colors.surface, tint: Color = Snapshore.colors.ink, size: Dp = 44.dp) {
    // The button is clipped before clickable, so the ripple stays inside the circle. The label
    // becomes the content description. The icon size is chosen from the button size: a 36dp button
    // gets a 16dp icon, and 44dp or larger gets 20dp.
    Box(
        modifier.size(size).clip(CircleShape).background(ground)
            .clickable(role = Role.Button, onClick = onClick).semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) { Icon(icon, size = if (size < 44.dp) 16.dp else 20.dp, tint = tint) }
}

// ── IconWell — the small rounded tile behind an icon ──
@Composable
fun IconWell(icon: Int, modifier: Modifier = Modifier, ground: Color = Snapshore.colors.bg, tint: Color = Snapshore.colors.ink, size: Dp = 38.dp, iconSize: Dp = 18.dp, radius: Dp = SnapshoreDimens.radiusXs) {
    // With the defaults, an 18dp icon centered in a 38dp tile leaves a 10dp margin on each side.
    Box(modifier.size(size).clip(RoundedCornerShape(radius)).background(ground), contentAlignment = Alignment.Center) {
        Icon(icon, size = iconSize, tint = tint)
    }
}

// ── Progress — bar with lime gradient fill ──
@Composable
fun Progress(fraction: Float, modifier: Modifier = Modifier, height: Dp = 10.dp) {
    val colors = Snapshore.colors
    // The track fills the width, and the inner box takes the clamped fraction of it. For example,
    // 0.5 fills half, 1.4 fills it completely and -0.2 leaves it empty. The fill is itself clipped
    // to the pill shape, so its right end is rounded too.
    Box(modifier.fillMaxWidth().height(height).clip(Pill).background(colors.surface2), contentAlignment = Alignment.TopStart) {
        Box(
            Modifier.fillMaxHeight().fillMaxWidth(fraction.coerceIn(0f, 1f)).clip(Pill)
                .background(Brush.horizontalGradient(listOf(lerp(colors.white, colors.lime, 0.6f), colors.limeStrong)))
        )
    }
}

// ── Chip — selectable pill with an optional count ──
@Composable
fun Chip(text: String, count: String?, on: Boolean, onClick: () -> Unit) {
    val colors = Snapshore.colors
    // When selected, the chip gets the dark fill. When not selected, it is transparent with a line
    // border. The empty Modifier in then() keeps the chain intact when no border is needed. The
    // selected semantics lets accessibility services report the state.
    Row(
        Modifier.height(36.dp).clip(Pill)
            .background(if (on) colors.pillDark else Color.Transparent)
            .then(if (!on) Modifier.border(SnapshoreDimens.stroke, colors.line, Pill) else Modifier)
            .clickable(role = Role.Button, onClick = onClick).semantics { selected = on }
            .padding(horizontal = SnapshoreDimens.space4),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SnapshoreDimens.space2),
    ) {
        BasicText(text, style = SnapshoreType.bodySm.copy(color = if (on) colors.onDark else colors.ink2))
        // A null count draws nothing. Otherwise the count uses the label's color at 65% alpha.
        if (count != null) BasicText(
            count,
            style = SnapshoreType.data.copy(color = (if (on) colors.onDark else colors.ink2).copy(alpha = 0.65f)),
        )
    }
}

// ── Ring — a progress arc with text drawn inside ──
@Composable
fun Ring(fraction: Float, text: String, modifier: Modifier = Modifier) {
    val colors = Snapshore.colors
    Box(modifier.size(48.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // A stroke is centered on its path. Insetting by half the width and shrinking the arc
            // by the full width keeps the stroke inside the canvas. For example, at density 2 the
            // width is 8px, the inset is 4px and the arc is 88×88 inside 96×96.
            val w = 4.dp.toPx()
            val inset = w / 2f
            val arcSize = Size(size.width - w, size.height - w)
            drawArc(color = colors.surface2, startAngle = 0f, sweepAngle = 360f, useCenter = false, topLeft = Offset(inset, inset), size = arcSize, style = Stroke(width = w))
            // The sweep starts at -90°, which is 12 o'clock, and runs clockwise. A fraction of
            // 0.25 sweeps 90° and ends at 3 o'clock. Round caps reach slightly past both ends of
            // the sweep.
            drawArc(color = colors.limeStrong, startAngle = -90f, sweepAngle = 360f * fraction.coerceIn(0f, 1f), useCenter = false, topLeft = Offset(inset, inset), size = arcSize, style = Stroke(width = w, cap = StrokeCap.Round))
        }
        // The label size is reduced to 92% and letter spacing is removed so the text sits inside
        // the 48dp ring.
        BasicText(text, style = SnapshoreType.label.copy(color = colors.ink, fontSize = SnapshoreType.label.fontSize * 0.92f, letterSpacing = 0.em))
    }
}

// ── Stat — value + label column ──
@Composable
fun Stat(value: String, label: String, modifier: Modifier = Modifier) {
    val colors = Snapshore.colors
    Column(
        modifier.clip(RoundedCornerShape(SnapshoreDimens.radiusSm)).background(colors.surface).padding(SnapshoreDimens.space3),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        BasicText(value, style = SnapshoreType.stat.copy(color = colors.ink))
        BasicText(label, style = SnapshoreType.bodySm.copy(color = colors.muted))
    }
}

// ── InfoRow — icon + primary line + optional sub line + optional trailing slot ──
@Composable
fun InfoRow(icon: Int, title: String, detail: String?, modifier: Modifier = Modifier, end: (@Composable () -> Unit)? = null) {
    val colors = Snapshore.colors
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        IconWell(icon, ground = colors.surface, tint = colors.ink2)
        // The weighted column is measured after the icon well and the end slot, so the text gets
        // whatever width those leave.
        Column(Modifier.weight(1f)) {
            BasicText(title, style = SnapshoreType.titleSm.copy(color = colors.ink))
            if (detail != null) BasicText(detail, style = SnapshoreType.bodySm.copy(color = colors.muted))
        }
        // A null end slot adds nothing to the row.
        end?.invoke()
    }
}

// ── TabBar — floating dark/lime pill bottom nav ──
@Composable
fun TabBar(tabs: List<Tab>, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) {
    val colors = Snapshore.colors
    Row(
        modifier.fillMaxWidth().height(64.dp)
            .shadow(SnapshoreDimens.shadowY, Pill, ambientColor = colors.shade, spotColor = colors.shade)
            .clip(Pill).background(if (colors.bg.luminance() < 0.5f) colors.surface2 else colors.black).padding(6.dp),
    ) {
        // A tab is highlighted when its value equals value. If none match, no tab is highlighted.
        // If values are duplicated, several are. Tapping passes the tab's value to onChange, and
        // the caller must feed it back as value.
        tabs.forEach { tab ->
            val on = tab.value == value
            Column(
                Modifier.weight(1f).fillMaxSize().clip(Pill).background(if (on) colors.lime else Color.Transparent)
                    .clickable(role = Role.Tab) { onChange(tab.value) }.semantics { selected = on },
                verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Inactive tabs draw their icon and label in white at 70% alpha. The active tab
                // uses onLime over the lime fill.
                Icon(tab.icon, size = 20.dp, tint = if (on) colors.onLime else colors.white.copy(alpha = 0.7f))
                BasicText(
                    tab.label,
                    style = SnapshoreType.label.copy(color = if (on) colors.onLime else colors.white.copy(alpha = 0.7f)),
                )
            }
        }
    }
}

// ── Sheet — scrimmed bottom sheet; tapping the scrim dismisses it ──
@Composable
fun Sheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val colors = Snapshore.colors
    Box(Modifier.fillMaxSize()) {
        // The scrim is drawn first, so it sits under the panel. Taps on it outside the panel call
        // onDismiss.
        Box(Modifier.fillMaxSize().background(colors.scrim).clickable(onClick = onDismiss))
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .shadow(SnapshoreDimens.shadowY, RoundedCornerShape(topStart = SnapshoreDimens.radiusLg, topEnd = SnapshoreDimens.radiusLg), ambientColor = colors.shade, spotColor = colors.shade)
                .clip(RoundedCornerShape(topStart = SnapshoreDimens.radiusLg, topEnd = SnapshoreDimens.radiusLg))
                .background(colors.bg).clickable(enabled = false, onClick = {}) // swallow taps so they don't reach the scrim
                .padding(SnapshoreDimens.space6),
            verticalArrangement = Arrangement.spacedBy(SnapshoreDimens.space3),
        ) {
            // The handle is a 40×4dp pill for looks only, with no drag gesture attached. It and
            // the caller's content share the column's space3 spacing.
            Box(Modifier.align(Alignment.CenterHorizontally).width(40.dp).height(4.dp).clip(Pill).background(colors.line))
            content()
        }
    }
}
