package io.github.calnozo.snapshore.ui

import io.github.calnozo.snapshore.server.Asset
import org.junit.Assert.assertEquals
import org.junit.Test

class DeletePromptTest {
    private fun taken(created: String) = Asset(created, "photo", created, created, 1, 1, null, emptyList())

    @Test
    fun promptShowsTheDayOrTheRangeOldestFirst() {
        // Newest first, as the library lists them; an unreadable date is left out.
        assertEquals(
            listOf("June 2, 2024", "June 9, 2024"),
            takenDays(listOf(taken("2024-06-09T10:00:00Z"), taken("?"), taken("2024-06-02T23:30:00+02:00"))),
        )
        // Two times on one day (each in its own offset) give that day alone.
        assertEquals(listOf("June 9, 2024"), takenDays(listOf(taken("2024-06-09T23:00:00+02:00"), taken("2024-06-09T01:00:00Z"))))
        assertEquals(emptyList<String>(), takenDays(emptyList()))
    }
}
