/*
 * Returns null without calling Hub.safeCount while Hub.library is null.
 */
package io.github.calnozo.snapshore.ui

import io.github.calnozo.snapshore.Hub

internal suspend fun safeCountIfLinked(): Pair<Int, Int>? =
    if (Hub.library == null) null else Hub.safeCount()
