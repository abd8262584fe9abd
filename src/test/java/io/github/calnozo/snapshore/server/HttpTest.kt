package io.github.calnozo.snapshore.server

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test

class HttpTest {
    private fun read(raw: String) = Http.readRequest(raw.byteInputStream(Charsets.ISO_8859_1))

    @Test
    fun readsRequestsBackToBackOnOneStream() {
        val input = (
            "POST /v1/pair?limit=2&after=a%2Fb+c&flag HTTP/1.1\r\nHost: x\r\nContent-Length: 3\r\n\r\nabc" +
                "GET /v1/info HTTP/1.1\n\n"
            ).byteInputStream()
        val first = Http.readRequest(input)!!
        assertEquals("POST", first.method)
        assertEquals("/v1/pair", first.path)
        assertEquals(mapOf("limit" to "2", "after" to "a/b c", "flag" to ""), first.query)
        assertEquals("x", first.headers["host"])
        assertArrayEquals("abc".toByteArray(), first.body)
        // Bare LF line ends are tolerated.
        val second = Http.readRequest(input)!!
        assertEquals("/v1/info", second.path)
        assertEquals(0, second.body.size)
        assertNull(Http.readRequest(input))
    }

    @Test
    fun malformedRequestsAre400() {
        val bad = listOf(
            "GET /v1/info\r\n\r\n",
            "GET v1/info HTTP/1.1\r\n\r\n",
            "GET /v1/info HTTP/2\r\n\r\n",
            "GET /v1/info?a=%G1 HTTP/1.1\r\n\r\n",
            "GET /v1/info HTTP/1.1\r\nNo colon\r\n\r\n",
            "GET /v1/info HTTP/1.1\r\n folded: x\r\n\r\n",
            "POST /v1/pair HTTP/1.1\r\nContent-Length: -1\r\n\r\n",
            "POST /v1/pair HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n0\r\n\r\n",
        )
        for (raw in bad) {
            try {
                read(raw)
                fail("accepted: ${raw.take(60)}")
            } catch (e: HttpException) {
                assertEquals(raw.take(60), 400, e.status)
                assertEquals("bad_request", e.code)
            }
        }
    }

    @Test
    fun rangeStartIgnoresOtherFormsAndAStartPastALong() {
        // DownloadTest takes a resume and a start at the end through the API. Forms other than
        // "bytes=N-" are ignored, so the whole file goes out.
        assertNull(Http.rangeStart("bytes=0-99", 1000))
        // More digits than a Long holds are past the end of any file.
        try {
            Http.rangeStart("bytes=99999999999999999999-", 1000)
            fail()
        } catch (e: HttpException) {
            assertEquals(416, e.status)
        }
    }
}
