package io.github.calnozo.snapshore.ui.components

/** Fill of a [SnapshoreButton]. */
enum class ButtonVariant { Lime, Dark, Ghost, Danger }

/** Fill of a [Tag]. */
enum class TagTone { Lime, Dark, Soft, Card, Warn }

/** Fill of a [SnapshoreCard]; [Outline] also draws a border. */
enum class CardTone { Surface, Outline, Safe }

/** Colours of a [Notice]. */
enum class NoticeTone { Info, Success, Warn, Danger }

/** One entry of the [TabBar]: its id, its label and its icon. */
data class Tab(val value: String, val label: String, val icon: Int)
