package io.github.calnozo.snapshore.core

import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

class JsonTest {
    @Test
    fun roundTripKeepsOrderTypesAndEscapes() {
        val text = """{"b":[1,2.5,-3e2,true,null],"a":"q\"\\/\n\u0001é","size":12345678901}"""
        val doc = Json.parse(" $text\n") as Map<*, *>
        assertEquals(listOf("b", "a", "size"), doc.keys.toList())
        assertEquals(listOf(1.0, 2.5, -300.0, true, null), doc["b"])
        assertEquals("q\"\\/\n\u0001é", doc["a"])
        // Whole numbers go out without ".0"; '/' needs no escape, a control character does.
        assertEquals(
            """{"b":[1,2.5,-300,true,null],"a":"q\"\\/\n\u0001é","size":12345678901}""",
            Json.write(doc),
        )
        assertEquals("""[3,9000000000,"x"]""", Json.write(listOf(3, 9_000_000_000L, "x")))
    }

    @Test
    fun malformedTextIsAParseException() {
        val bad = listOf(
            "", "{", "[1,]", "01", "\"a", "\"\\x\"", "\"\\u12G4\"", "\"\\u+123\"",
            "tru", "{\"a\" 1}", "{a:1}", "\"\u0001\"",
        )
        for (text in bad) {
            try {
                Json.parse(text)
                fail("parsed: $text")
            } catch (_: Json.ParseException) {
            }
        }
    }
}
