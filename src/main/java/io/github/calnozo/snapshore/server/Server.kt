package io.github.calnozo.snapshore.server

import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

/**
 * Accepts TLS on the first free port in [FIRST_PORT]..[LAST_PORT] and serves
 * each connection on a small pool, keeping connections alive between requests.
 */
internal class Server(
    private val tls: SSLContext,
    private val api: Api,
) {
    @Volatile
    private var socket: SSLServerSocket? = null

    /** The port in use, or 0 while stopped. */
    @Volatile
    var port: Int = 0
        private set

    /**
     * Kept-alive connections each hold a worker until they close or idle out, so a seventh waits
     * in the queue.
     */
    private val pool = Executors.newFixedThreadPool(6) {
        Thread(it, "snapshore-http").apply { isDaemon = true }
    }

    /**
     * Tries [FIRST_PORT]..[LAST_PORT] in order.
     *
     * @return the port that bound
     * @throws IOException if none of them were free, with the last one's error
     */
    @Synchronized
    fun start(): Int {
        // Calling start again while running returns the bound port without opening a second
        // socket.
        if (socket != null) return port

        var lastError: IOException? = null
        for (p in FIRST_PORT..LAST_PORT) {
            val s = tls.serverSocketFactory.createServerSocket() as SSLServerSocket
            try {
                // Lets a restart bind a port whose old connections are still closing.
                s.reuseAddress = true
                s.bind(InetSocketAddress(p), 16)
            } catch (e: IOException) {
                s.close()
                lastError = e
                continue
            }
            // Runs before the accept thread starts, so every connection gets the restricted
            // settings.
            configure(s)
            socket = s
            port = p
            thread(name = "snapshore-accept", isDaemon = true) { accept(s) }
            return p
        }
        throw lastError ?: IOException("No free port from $FIRST_PORT to $LAST_PORT.")
    }

    @Synchronized
    fun stop() {
        // Closing makes the blocked accept throw, which ends the accept loop.
        socket?.close()
        socket = null
        port = 0
    }

    private fun configure(s: SSLServerSocket) {
        // Only TLS 1.2 and 1.3, and only AEAD suites with forward secrecy; the
        // provider's defaults stay if none of those are supported.
        s.enabledProtocols = s.supportedProtocols
            .filter { it == "TLSv1.3" || it == "TLSv1.2" }.toTypedArray()
        // && binds tighter than ||, so the GCM/CHACHA20 check applies only to the ECDHE_ECDSA
        // names.
        val aead = s.supportedCipherSuites.filter {
            it.startsWith("TLS_AES_") ||
                it.startsWith("TLS_CHACHA20_") ||
                it.startsWith("TLS_ECDHE_ECDSA_WITH_") &&
                (it.contains("_GCM_") || it.contains("CHACHA20"))
        }
        if (aead.isNotEmpty()) s.enabledCipherSuites = aead.toTypedArray()
    }

    private fun accept(s: SSLServerSocket) {
        while (!s.isClosed) {
            val c = try {
                s.accept() as SSLSocket
            } catch (_: IOException) {
                // Closed by stop(): a normal way out.
                if (s.isClosed) return else continue
            }
            try {
                pool.execute { serve(c) }
            } catch (_: RejectedExecutionException) {
                c.close()
            }
        }
    }

    private fun serve(c: SSLSocket) {
        try {
            c.use {
                // A read that waits longer throws a timeout, an IOException, which ends the
                // connection below.
                it.soTimeout = IDLE_MS
                it.tcpNoDelay = true
                val input = it.inputStream.buffered(16 * 1024)
                val output = it.outputStream.buffered(64 * 1024)
                while (true) {
                    // A bad request gets its answer and then the door: once the
                    // framing is in doubt the stream cannot be trusted.
                    val req = try {
                        // Null means the laptop closed the stream cleanly between requests.
                        Http.readRequest(input) ?: break
                    } catch (e: HttpException) {
                        Http.writeError(output, e.status, e.code, e.message ?: "")
                        output.flush()
                        break
                    }
                    val keep = api.handle(req, output)
                    output.flush()
                    // A missing header compares as unequal, so the connection stays open.
                    if (!keep || req.headers["connection"].equals("close", true)) break
                }
            }
        } catch (_: IOException) {
            // The laptop going away is not the server's problem.
        }
    }

    companion object {
        const val FIRST_PORT = 41820
        const val LAST_PORT = 41829

        /** A half-open TCP connection must not hold a worker forever. */
        const val IDLE_MS = 60_000
    }
}
