/*
 * Reads JSON with a recursive-descent Reader that keeps a single index, i. Each private method
 * starts at its opening character and leaves i just past what it consumed. parse then insists that
 * only whitespace remains. The writer walks maps, lists and scalars into one StringBuilder.
 * Because parse gives every number as a Double and write turns a whole Double back into an
 * integer, a parsed id or size writes back out unchanged.
 */
package io.github.calnozo.snapshore.core

import java.util.Locale

/**
 * The small JSON reader and writer that the API bodies and the app's own files use.
 *
 * [parse] gives objects as [LinkedHashMap] (keys in document order), arrays as [List], every number
 * as [Double], and strings, booleans and null as themselves. [write] takes the same shapes back,
 * plus any [Number]; a whole number is written without ".0", so an id or a size reads as it was.
 */
object Json {
    /**
     * The message carries the reader's index at the point of failure, from Reader.fail.
     */
    class ParseException(message: String) : Exception(message)

    /** @throws ParseException when [text] is not one JSON value, with nothing but space after it */
    fun parse(text: String): Any? {
        val r = Reader(text)
        /**
         * value() skips leading whitespace itself. The space() after it lets trailing whitespace
         * through, so "1 x" fails at character 2 while "1 " parses.
         */
        val value = r.value()
        r.space()
        if (r.i < text.length) throw r.fail("unexpected text after the value")
        return value
    }

    /** @throws IllegalArgumentException for a value of another type, NaN or an infinity */
    fun write(value: Any?): String = StringBuilder().also { write(value, it) }.toString()

    private fun write(value: Any?, sb: StringBuilder) {
        when (value) {
            null -> sb.append("null")
            is String -> string(value, sb)
            is Boolean -> sb.append(value)
            is Double, is Float -> {
                // A Float is widened to Double first, so both go through the same finiteness and
                // whole-number checks.
                val d = (value as Number).toDouble()
                // NaN and both infinities are refused with IllegalArgumentException, because JSON
                // has no literal for them.
                require(d.isFinite()) { "JSON has no $d" }
                // Below 2^53 a whole double is exact as a Long, so 3.0 goes out as 3.
                if (d == Math.floor(d) && Math.abs(d) < 9.0e15) sb.append(d.toLong()) else sb.append(d)
            }
            is Number -> sb.append(value.toLong())
            is Map<*, *> -> {
                sb.append('{')
                var first = true
                // Entries are written in the map's iteration order, so a LinkedHashMap from parse
                // keeps its key order. A key that is not a String is written as its toString.
                for ((k, v) in value) {
                    // A comma goes before every entry except the first.
                    if (!first) sb.append(',')
                    first = false
                    string(k.toString(), sb)
                    sb.append(':')
                    write(v, sb)
                }
                sb.append('}')
            }
            is List<*> -> {
                sb.append('[')
                value.forEachIndexed { n, v ->
                    if (n > 0) sb.append(',')
                    write(v, sb)
                }
                sb.append(']')
            }
            else -> throw IllegalArgumentException("JSON cannot hold a ${value::class.java.name}")
        }
    }

    private fun string(s: String, sb: StringBuilder) {
        sb.append('"')
        for (c in s) {
            when {
                c == '"' -> sb.append("\\\"")
                c == '\\' -> sb.append("\\\\")
                c == '\n' -> sb.append("\\n")
                c == '\r' -> sb.append("\\r")
                c == '\t' -> sb.append("\\t")
                // Every other control character must be escaped to stay valid JSON.
                c < ' ' -> sb.append(String.format(Locale.ROOT, "\\u%04x", c.code))
                else -> sb.append(c)
            }
        }
        sb.append('"')
    }

    private class Reader(val s: String) {
        var i = 0

        /**
         * i is read when the exception is built, so the message points at where reading stopped.
         */
        fun fail(what: String) = ParseException("$what at character $i")

        fun space() {
            // Only the four whitespace characters JSON allows are skipped; any other character
            // ends the run.
            while (i < s.length && (s[i] == ' ' || s[i] == '\n' || s[i] == '\r' || s[i] == '\t')) i++
        }

        fun value(): Any? {
            space()
            if (i >= s.length) throw fail("a value is missing")
            // A value is chosen by its first character. Anything not listed falls to number(),
            // which reports an unexpected character when no number matches there.
            return when (s[i]) {
                '{' -> obj()
                '[' -> array()
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> number()
            }
        }

        private fun obj(): Map<String, Any?> {
            val map = LinkedHashMap<String, Any?>()
            // Steps past '{'. The same pattern in array() and string() skips their opening
            // character.
            i++
            space()
            // Handles an empty object, "{}" or "{ }", before the loop, which would otherwise
            // demand a key.
            if (i < s.length && s[i] == '}') { i++; return map }
            while (true) {
                space()
                if (i >= s.length || s[i] != '"') throw fail("a key is missing")
                // A repeated key keeps its later value, because the map assignment overwrites the
                // earlier one.
                val key = string()
                space()
                if (i >= s.length || s[i] != ':') throw fail("':' is missing")
                i++
                map[key] = value()
                space()
                // At the end of the text a space stands in for the missing character, so it falls
                // to the error. After a comma the loop demands a key, so {"a":1,} fails with "a
                // key is missing".
                when (if (i < s.length) s[i] else ' ') {
                    ',' -> i++
                    '}' -> { i++; return map }
                    else -> throw fail("',' or '}' is missing")
                }
            }
        }

        private fun array(): List<Any?> {
            val list = ArrayList<Any?>()
            i++
            space()
            // Handles an empty array before the loop. After a comma value() is required, so "[1,]"
            // reaches number() at ']' and fails with "an unexpected character".
            if (i < s.length && s[i] == ']') { i++; return list }
            while (true) {
                list.add(value())
                space()
                when (if (i < s.length) s[i] else ' ') {
                    ',' -> i++
                    ']' -> { i++; return list }
                    else -> throw fail("',' or ']' is missing")
                }
            }
        }

        private fun string(): String {
            val sb = StringBuilder()
            i++
            while (true) {
                if (i >= s.length) throw fail("a string is not closed")
                // The post-increment leaves i on the character after c, which is where an escape's
                // letter sits.
                val c = s[i++]
                when {
                    c == '"' -> return sb.toString()
                    // A raw control character is refused; inside a string it must come as an
                    // escape.
                    c < ' ' -> throw fail("a control character inside a string")
                    c != '\\' -> sb.append(c)
                    // A backslash that is the last character of the text leaves the string
                    // unclosed.
                    i >= s.length -> throw fail("a string is not closed")
                    else -> when (val e = s[i++]) {
                        '"', '\\', '/' -> sb.append(e)
                        'b' -> sb.append('\b')
                        'f' -> sb.append('\u000c')
                        'n' -> sb.append('\n')
                        'r' -> sb.append('\r')
                        't' -> sb.append('\t')
                        'u' -> {
                            // With fewer than four characters left, hex is empty and fails the
                            // length check below.
                            val hex = if (i + 4 <= s.length) s.substring(i, i + 4) else ""
                            val code = hex.takeIf { it.length == 4 }?.toIntOrNull(16)
                                ?: throw fail("a bad \\u escape")
                            // toIntOrNull takes a sign, which an escape must not carry.
                            if (hex[0] == '+' || hex[0] == '-') throw fail("a bad \\u escape")
                            sb.append(code.toChar())
                            i += 4
                        }
                        else -> throw fail("a bad escape")
                    }
                }
            }
        }

        private fun word(w: String, value: Any?): Any? {
            // Checks the whole word at i, so "tru" fails here. "trueX" passes here, and the X then
            // fails in the caller.
            if (!s.startsWith(w, i)) throw fail("an unknown word")
            i += w.length
            return value
        }

        private fun number(): Double {
            // matchAt anchors the match at i. The regex takes only "0" from "01", and the 1 left
            // behind then fails in the caller.
            val m = NUMBER.matchAt(s, i) ?: throw fail("an unexpected character")
            i += m.value.length
            // Every number becomes a Double, so integers beyond 2^53 are rounded. For example,
            // "-0.5e3" gives -500.0.
            return m.value.toDouble()
        }
    }

    // JSON's own number grammar: no leading zeros, no '+', no bare '.', no hex.
    private val NUMBER = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")
}
