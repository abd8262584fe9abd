/*
 * Delegates to Hub.safeCount and returns its Int pair unchanged.
 */
package io.github.calnozo.snapshore.ui

import io.github.calnozo.snapshore.Hub

internal suspend fun loadSafeCount(): Pair<Int, Int> = Hub.safeCount()
