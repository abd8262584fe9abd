/*
 * Compose building blocks that give the app's screens a consistent look: surfaces, chips,
 * headlines, buttons, callouts, eyebrows and a switch row. Each one reads the palette from
 * Snapshore.colors, maps its tone or variant enum to a fill colour and an ink colour with an
 * exhaustive when, and draws with BasicText inside Row, Column or Box. Sizes come from
 * SnapshoreDimens and SnapshoreType, with a few fixed dp values inline. The button and the switch
 * keep only local, remembered state: press tracking and an animated knob offset. The caller owns
 * every checked or enabled value.
 */
package io.github.calnozo.snapshore.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import io.github.calnozo.snapshore.ui.theme.Snapshore
import io.github.calnozo.snapshore.ui.theme.SnapshoreDimens
import io.github.calnozo.snapshore.ui.theme.SnapshoreType
import io.github.calnozo.snapshore.ui.theme.serifFamily

/**
 * One fully rounded shape shared by tags, buttons and the switch rail, so their ends stay round at
 * any height.
 */
private val Pill = RoundedCornerShape(SnapshoreDimens.radiusFull)

/** A rounded surface with the canonical padding. [tone] picks the fill;
 *  [CardTone.Outline] also adds a border. */
@Composable
fun SnapshoreCard(
    modifier: Modifier = Modifier,
    tone: CardTone = CardTone.Surface,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = Snapshore.colors
    val shape = RoundedCornerShape(SnapshoreDimens.radiusMd)
    // Outline fills with the page background, so its only visible edge is the border added below.
    val fill = when (tone) {
        CardTone.Surface -> c.surface
        CardTone.Outline -> c.bg
        CardTone.Safe -> c.limeSoft
    }
    // Order matters here: clip comes before background so the fill follows the rounded corners.
    // Padding comes last so the content sits inside both the fill and the border.
    val base = modifier.clip(shape).background(fill)
        .then(if (tone == CardTone.Outline) Modifier.border(SnapshoreDimens.stroke, c.line, shape) else Modifier)
        .padding(SnapshoreDimens.space4)
    Column(
        modifier = base,
        verticalArrangement = Arrangement.spacedBy(SnapshoreDimens.space2),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/** Pill-shaped metadata chip (`radiusFull`). */
@Composable
fun Tag(
    text: String,
    modifier: Modifier = Modifier,
    tone: TagTone = TagTone.Lime,
    @DrawableRes icon: Int? = null,
) {
    val c = Snapshore.colors
    // The ink colour from each pair colours both the text and the icon, so the two always match.
    val (fill, ink) = when (tone) {
        TagTone.Lime -> c.lime to c.onLime
        TagTone.Dark -> c.pillDark to c.onDark
        TagTone.Soft -> c.surface to c.ink2
        TagTone.Card -> c.surface2 to c.ink2
        TagTone.Warn -> c.warn to c.onWarn
    }
    // The shape is passed to background instead of clip. Only the fill is drawn as a pill, and the
    // content itself is not clipped.
    Row(
        modifier = modifier
            .background(fill, Pill)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A leading 13dp icon appears only when a drawable id is given, 6dp before the text.
        icon?.let { Icon(it, size = 13.dp, tint = ink) }
        BasicText(text = text, style = SnapshoreType.bodySm.copy(color = ink))
    }
}

/**
 * A headline with one serif-italic, tracked [accent]. [plain] leads, [after] trails,
 * the [accent] carries [SnapshoreType.accentTracking].
 */
@Composable
fun Headline(
    plain: String,
    accent: String,
    modifier: Modifier = Modifier,
    after: String = "",
    style: TextStyle = SnapshoreType.headline,
    ink: Color = Snapshore.colors.ink,
) {
    val annotated: AnnotatedString = buildAnnotatedString {
        // The trailing space separates the lead from the accent, and an empty plain adds nothing.
        // The after text is appended with no separator, so a space before it must be part of
        // after. For example, plain "Find", accent "calm", after " shores" gives "Find calm
        // shores".
        if (plain.isNotEmpty()) append("$plain ")
        // This span overrides family, size, style, weight and tracking only for the accent. Its
        // size is style.fontSize times ACCENT_SCALE, so the accent scales with whatever style is
        // passed in.
        withStyle(
            SpanStyle(
                fontFamily = serifFamily,
                fontSize = style.fontSize * SnapshoreType.ACCENT_SCALE,
                fontStyle = FontStyle.Italic,
                fontWeight = FontWeight.Normal,
                letterSpacing = SnapshoreType.accentTracking,
            ),
        ) { append(accent) }
        append(after)
    }
    // The span sets no colour, so the accent inherits ink from this style like the rest of the
    // text.
    BasicText(text = annotated, modifier = modifier, style = style.copy(color = ink))
}

/** Pill button: 52dp tall when [large], 36dp when [small], 48dp otherwise; centred label,
 *  optional trailing arrow disc. */
@Composable
fun SnapshoreButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: ButtonVariant = ButtonVariant.Lime,
    large: Boolean = false,
    arrow: Boolean = false,
    enabled: Boolean = true,
    small: Boolean = false,
) {
    val c = Snapshore.colors
    // The same source is given to clickable below, so pressed reflects real presses on this
    // button.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()

    val (fill, ink) = when (variant) {
        ButtonVariant.Lime -> c.lime to c.onLime
        ButtonVariant.Dark -> c.pillDark to c.onDark
        ButtonVariant.Ghost -> c.bg to c.ink
        ButtonVariant.Danger -> c.dangerFill to c.onDanger
    }
    // Only Ghost gets a border, because its fill equals the page background and would otherwise be
    // invisible.
    val border = if (variant == ButtonVariant.Ghost) {
        Modifier.border(SnapshoreDimens.stroke, c.line, Pill)
    } else {
        Modifier
    }

    // Scale and alpha come first, so the whole pill, border included, shrinks to 98% while pressed
    // and fades to 45% when disabled. Clickable comes before heightIn and padding, so the full
    // padded pill is the touch target. In the height, large wins over small: with both true, the
    // height is 52dp while the padding and label still use the small values. The end padding drops
    // to 6dp with an arrow so the 38dp disc sits near the right edge.
    val shell = modifier
        .scale(if (pressed && enabled) 0.98f else 1f)
        .alpha(if (enabled) 1f else 0.45f)
        .clip(Pill)
        .background(fill)
        .then(border)
        .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick, role = Role.Button)
        .heightIn(min = if (large) 52.dp else if (small) 36.dp else 48.dp)
        .padding(
            start = if (small) 14.dp else SnapshoreDimens.space5,
            end = if (arrow) 6.dp else if (small) 14.dp else SnapshoreDimens.space5,
        )

    // The spacing is centred horizontally, so a button wider than its content keeps the label and
    // disc grouped in the middle.
    Row(
        modifier = shell,
        horizontalArrangement = Arrangement.spacedBy(SnapshoreDimens.space3, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The small label uses bodySm at 94% of the regular button font size.
        val labelStyle = if (small) SnapshoreType.bodySm.copy(fontSize = SnapshoreType.button.fontSize * 0.94f) else SnapshoreType.button
        BasicText(
            text = text,
            modifier = if (arrow) Modifier.weight(1f, fill = false) else Modifier,
            style = labelStyle.copy(color = ink, textAlign = TextAlign.Center),
        )
        if (arrow) {
            // The disc is lime on Dark buttons and white otherwise. Its arrow is always drawn in
            // onLime.
            ArrowCircle(
                fill = if (variant == ButtonVariant.Dark) c.lime else c.white,
                ink = c.onLime,
            )
        }
    }
}

@Composable
private fun ArrowCircle(fill: Color, ink: Color) {
    // The draw lambda is remembered per ink, so Canvas receives the same lambda across
    // recompositions until the colour changes.
    val arrow = remember(ink) {
        // The coordinates sit on a 24-unit grid scaled to the canvas width. On the 18dp canvas, u
        // is 0.75dp and the stroke is 1.35dp. The shaft runs from (5,12) to the tip (19,12), and
        // two head strokes from (13,6) and (13,18) meet at that tip.
        val draw: DrawScope.() -> Unit = {
            val u = size.width / 24f
            val sw = 1.8f * u
            drawLine(ink, Offset(5f * u, 12f * u), Offset(19f * u, 12f * u), sw, StrokeCap.Round)
            drawLine(ink, Offset(13f * u, 6f * u), Offset(19f * u, 12f * u), sw, StrokeCap.Round)
            drawLine(ink, Offset(13f * u, 18f * u), Offset(19f * u, 12f * u), sw, StrokeCap.Round)
        }
        draw
    }
    Box(modifier = Modifier.size(38.dp).background(fill, CircleShape), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.size(18.dp), onDraw = arrow)
    }
}

/** Titled callout: marker + title + body + optional [action]. */
@Composable
fun Notice(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
    tone: NoticeTone = NoticeTone.Info,
    @DrawableRes icon: Int? = null,
    action: (@Composable () -> Unit)? = null,
) {
    val c = Snapshore.colors
    // Four colours are destructured from a List: fill, marker, title ink and body ink. Warn and
    // Danger use a single colour for marker and text.
    val (fill, mark, titleInk, bodyInk) = when (tone) {
        NoticeTone.Info -> listOf(c.surface, c.limeStrong, c.ink, c.ink2)
        NoticeTone.Success -> listOf(c.limeSoft, c.limeStrong, c.ink, c.ink2)
        NoticeTone.Warn -> listOf(c.warn, c.onWarn, c.onWarn, c.onWarn)
        NoticeTone.Danger -> listOf(c.dangerSoft, c.danger, c.danger, c.danger)
    }

    Row(
        modifier = modifier
            .clip(RoundedCornerShape(SnapshoreDimens.radiusSm))
            .background(fill)
            .padding(horizontal = 14.dp, vertical = SnapshoreDimens.space3),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The rows are top-aligned, so the small y offsets line the icon, or the 8dp fallback dot,
        // up with the first text line.
        if (icon != null) {
            Icon(icon, size = 18.dp, tint = mark, modifier = Modifier.offset(y = 1.dp))
        } else {
            Box(modifier = Modifier.offset(y = 6.dp).size(8.dp).background(mark, CircleShape))
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // An empty title or body is skipped entirely, so it takes no line and adds no 2dp gap.
            if (title.isNotEmpty()) {
                BasicText(title, style = SnapshoreType.bodySm.copy(color = titleInk, fontWeight = FontWeight.Medium))
            }
            if (body.isNotEmpty()) {
                BasicText(body, style = SnapshoreType.bodySm.copy(color = bodyInk))
            }
            // The action gets space2 above it, on top of the column's 2dp spacing.
            action?.let { Box(modifier = Modifier.padding(top = SnapshoreDimens.space2)) { it() } }
        }
    }
}

/** Micro eyebrow: uppercase `label` text in [SnapshoreColors.muted]. */
@Composable
fun Label(text: String, modifier: Modifier = Modifier) {
    // Kotlin's uppercase() is locale-independent, so the eyebrow text transforms the same way on
    // every device.
    BasicText(
        text = text.uppercase(),
        modifier = modifier,
        style = SnapshoreType.label.copy(color = Snapshore.colors.muted),
    )
}

/** Labelled switch row: the rail goes [SnapshoreColors.limeStrong] when [checked]. */
@Composable
fun SnapshoreSwitch(
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    label: String,
    description: String,
    modifier: Modifier = Modifier,
) {
    val c = Snapshore.colors
    // 22dp is the knob's full travel: the 52dp rail minus 3dp padding on each side leaves 46dp,
    // less the 24dp knob. The 30dp height minus padding likewise leaves exactly 24dp for the knob.
    val knob by animateDpAsState(targetValue = if (checked) 22.dp else 0.dp, animationSpec = tween(200), label = "knob")
    // The whole row is toggleable, so tapping the label also flips the switch. onChange receives
    // the inverted value, and nothing moves until the caller passes the new checked back in.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .toggleable(
                value = checked,
                interactionSource = null,
                indication = null,
                role = Role.Switch,
                onValueChange = onChange,
            ),
        horizontalArrangement = Arrangement.spacedBy(SnapshoreDimens.space4),
        verticalAlignment = Alignment.Top,
    ) {
        // The text column takes all width left after the fixed 52dp rail.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            BasicText(label, style = SnapshoreType.titleSm.copy(color = c.ink))
            // The description is always rendered, even when empty.
            BasicText(description, style = SnapshoreType.bodySm.copy(color = c.muted))
        }
        Box(
            modifier = Modifier
                .size(52.dp, 30.dp)
                .background(if (checked) c.limeStrong else c.line, Pill)
                .padding(3.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(modifier = Modifier.offset(x = knob).size(24.dp).background(c.white, CircleShape))
        }
    }
}
