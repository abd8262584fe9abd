/*
 * Owns the app's single server and the Compose state the UI reads. start queues work on one
 * background thread, and that thread checks permissions before building the identity, pairing,
 * laptop list, safe marks, media library, delete handler and Api. It then starts the server and
 * advertiser, publishes one State copy and schedules a two-second tick. Api transfer callbacks
 * update atomic counters and take wake and Wi-Fi locks. The tick samples speed, refreshes the
 * notification, drops the locks after 30 s without transfers and shuts everything down after five
 * minutes of no use.
 */
package io.github.calnozo.snapshore

import android.Manifest
import android.app.NotificationManager
import android.app.usage.StorageStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.os.storage.StorageManager
import android.provider.MediaStore
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.calnozo.snapshore.gallery.MediaStoreLibrary
import io.github.calnozo.snapshore.identity.Identity
import io.github.calnozo.snapshore.net.Address
import io.github.calnozo.snapshore.net.Addresses
import io.github.calnozo.snapshore.net.Advertiser
import io.github.calnozo.snapshore.pairing.Laptops
import io.github.calnozo.snapshore.pairing.Pairing
import io.github.calnozo.snapshore.permissions.Need
import io.github.calnozo.snapshore.server.Api
import io.github.calnozo.snapshore.server.Asset
import io.github.calnozo.snapshore.server.DeleteHandler
import io.github.calnozo.snapshore.server.DeviceInfo
import io.github.calnozo.snapshore.server.SafeMarks
import io.github.calnozo.snapshore.server.Server
import io.github.calnozo.snapshore.service.Notifications
import io.github.calnozo.snapshore.service.TransferService
import io.github.calnozo.snapshore.service.TrashBroker
import io.github.calnozo.snapshore.ui.Access
import io.github.calnozo.snapshore.ui.HomeState
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Process-lifetime owner of the running server.
 */
object Hub {

    /**
     * Immutable snapshot shown by the UI; every change goes through copy, so observers always see
     * a whole new value.
     */
    data class State(
        val running: Boolean = false,
        val failed: Boolean = false,
        val deviceName: String = "",
        val port: Int = 0,
        val addresses: List<Address> = emptyList(),
        val code: Pairing.Code? = null,
        val laptops: List<Laptops.Laptop> = emptyList(),
        val lastLaptop: String? = null,
        val lastSeen: Long = 0,
        val deleteSupported: Boolean = false,
        val allowDelete: Boolean = false,
        val sentFiles: Long = 0,
        val sentBytes: Long = 0,
        val currentAsset: String? = null,
        val lastTransfer: Long = 0,
        val inFlight: Int = 0,
        val bytesPerSecond: Long = 0,
        val theme: String = "system",
        val welcomed: Boolean = false,
        // Bumped whenever the safe marks change.
        val marks: Int = 0,
    )

    /**
     * deleteSupported is filled at creation because it depends only on the OS version; the rest
     * starts at defaults until load and startBlocking fill it.
     */
    var state by mutableStateOf(State(deleteSupported = deleteSupported()))
        private set

    /** Set once the library exists. */
    @Volatile
    var library: MediaStoreLibrary? = null
        private set

    /**
     * Volatile because safeOn and safeCount read it from the UI while startBlocking sets it on the
     * starter thread.
     */
    @Volatile
    private var marks: SafeMarks? = null

    private var app: Context? = null
    /**
     * server, advertiser and ticker are set by startBlocking and cleared by stop, both
     * synchronized on Hub; a non-null server is what marks the service as already up.
     */
    private var server: Server? = null
    private var advertiser: Advertiser? = null
    private var laptops: Laptops? = null
    private var ticker: ScheduledExecutorService? = null
    // One background thread keeps startup serial and off the caller's thread.
    private val starter = Executors.newSingleThreadExecutor { r -> Thread(r, "snapshore-start").apply { isDaemon = true } }

    /**
     * One preferences file backs theme, welcome flag and the delete switch.
     */
    private const val PREFS = "snapshore"
    private const val THEME = "theme"
    private const val WELCOMED = "welcomed"

    /** The same Android R check as inside the delete callback. */
    fun deleteSupported() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    private fun granted(context: Context, permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /** What media access we hold, as the phone reports it. */
    fun mediaAccess(context: Context): Access = if (Build.VERSION.SDK_INT >= 33) {
        // From API 33 images and videos are separate grants: both give Full and either one alone
        // gives Partial.
        val images = granted(context, Manifest.permission.READ_MEDIA_IMAGES)
        val videos = granted(context, Manifest.permission.READ_MEDIA_VIDEO)
        when {
            images && videos -> Access.Full
            images || videos -> Access.Partial
            // On API 34 and up, with neither full grant, user-selected access still counts as
            // Partial.
            Build.VERSION.SDK_INT >= 34 &&
                granted(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) -> Access.Partial
            else -> Access.None
        }
    } else if (granted(context, Manifest.permission.READ_EXTERNAL_STORAGE)) Access.Full else Access.None

    /** Which required permissions are still missing, for this Android version. */
    fun missing(context: Context): List<Need> = Need.required(Build.VERSION.SDK_INT).filter {
        // Special needs are met only by MediaStore.canManageMedia, which exists from API 31, so
        // below 31 a special need always counts as missing.
        val ok = if (it.special) {
            Build.VERSION.SDK_INT >= 31 && MediaStore.canManageMedia(context)
        } else {
            // Ordinary needs pass only when every listed permission is granted.
            it.permissions.all { permission -> granted(context, permission) }
        }
        !ok
    }

    /** Bring the server up if it is not already running. Safe to call repeatedly. */
    fun start(context: Context) {
        // The application context is kept rather than the caller's, so no Activity is held for the
        // process lifetime.
        val a = context.applicationContext
        app = a
        // A start from the service counts as the service running.
        serviceRunning = serviceRunning || (context is TransferService)
        // Calls queue on the single starter thread and run one after another; later ones find a
        // server and only refresh addresses.
        starter.execute { startBlocking(a) }
    }

    /** Read theme and welcome flag from prefs, then make one state change. */
    fun load(context: Context) {
        // A missing theme, or a stored null, falls back to "system".
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        state = state.copy(
            theme = prefs.getString(THEME, "system") ?: "system",
            welcomed = prefs.getBoolean(WELCOMED, false),
        )
    }

    /**
     * apply writes to disk asynchronously while state changes at once, so the UI does not wait on
     * storage.
     */
    fun setTheme(context: Context, theme: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(THEME, theme).apply()
        state = state.copy(theme = theme)
    }

    fun welcomed(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(WELCOMED, true).apply()
        state = state.copy(welcomed = true)
    }

    /** Whether the app's UI is on screen, and when it was last hidden. */
    @Volatile var uiVisible = false
        private set
    /**
     * Stamped only on hiding, so it marks the start of the no-screen period that tick measures
     * idleness from.
     */
    private val uiHiddenAt = AtomicLong(0)
    fun onScreen(visible: Boolean) {
        uiVisible = visible
        if (!visible) uiHiddenAt.set(System.currentTimeMillis())
    }

    /**
     * Synchronized with stop, so a start and a shutdown never interleave half-built fields.
     */
    @Synchronized
    private fun startBlocking(app: Context) {
        // With any need missing nothing starts and failed stays unset; the next start after
        // permissions are granted tries again.
        if (missing(app).isNotEmpty()) return
        if (server != null) { state = state.copy(addresses = Addresses.list()); return }
        try {
            val identity = Identity.loadOrCreate(File(app.filesDir, "identity"))
            val name = deviceName(app)
            val pairing = Pairing(identity.fingerprint)
            // New codes reach the UI through this callback, including those produced by tick.
            pairing.onNewCode = { code -> state = state.copy(code = code) }

            val laptops = Laptops(File(app.filesDir, "laptops.json"))
            laptops.onChange = { all -> state = state.copy(laptops = all) }
            this.laptops = laptops

            val marks = SafeMarks(File(app.filesDir, "safe.json"))
            // SafeMarks content is not in State, so a counter bump is what makes the UI re-read
            // safeOn and safeCount.
            marks.onChange = { state = state.copy(marks = state.marks + 1) }
            this.marks = marks

            val info = DeviceInfo(identity.deviceId, name, Build.MODEL, appVersion(app), identity.fingerprint)
            val library = MediaStoreLibrary(app).also { this.library = it }
            // Deletion goes ahead only on API 30+, when every id resolves to a URI and
            // TrashBroker.ask agrees; with 3 ids but 2 URIs it returns false without asking.
            val deleter = DeleteHandler(library, { ids, total, continuing ->
                val uris = ids.mapNotNull { library.uriOf(it) }
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                    uris.size == ids.size &&
                    TrashBroker.ask(app, ids, uris, total, continuing)
            })

            // Values passed as lambdas are read per request, so the delete switch, media access
            // and storage reflect changes made after startup.
            val api = Api(
                library = library,
                pairing = pairing,
                laptops = laptops,
                info = { info },
                deleteState = {
                    if (!deleteSupported()) "unsupported" else if (allowDelete(app)) "on" else "off"
                },
                deleter = deleter,
                onRequest = { laptop ->
                    val now = System.currentTimeMillis()
                    if (now - state.lastSeen > 1_000 || state.lastLaptop != laptop.name) {
                        // Only repeats from the same laptop within 1 s are skipped; requests at t
                        // and t+500 ms from one laptop write state once, while a different laptop
                        // writes at once.
                        state = state.copy(lastLaptop = laptop.name, lastSeen = now)
                    }
                },
                transfers = object : Api.Transfers {
                    override fun began(asset: String) = transferBegan(asset)
                    override fun ended(bytes: Long, wholeFile: Boolean) = transferEnded(bytes, wholeFile)
                },
                access = { if (mediaAccess(app) == Access.Partial) "partial" else "full" },
                marks = marks,
                storage = { storage(app) },
            )

            val ssl = identity.sslContext()
            val server = Server(ssl, api)
            // The port chosen by the server is what the advertiser publishes and the UI shows.
            val port = server.start()
            // Assigned only after start succeeds, so a failed start leaves server null and a later
            // start tries again.
            this.server = server

            val advertiser = Advertiser(app)
            advertiser.start(name, port, identity.deviceId, identity.fingerprint)
            this.advertiser = advertiser

            // One copy publishes all startup results together, so the UI never shows running
            // without a port.
            state = state.copy(
                running = true,
                failed = false,
                deviceName = name,
                port = port,
                addresses = Addresses.list(),
                code = pairing.current(),
                laptops = laptops.all(),
                deleteSupported = deleteSupported(),
                allowDelete = allowDelete(app),
            )

            // Every two seconds: refresh the pairing code and addresses so a
            // Wi-Fi change is picked up without the UI asking, sample the
            // speed, and check for idleness.
            val ticker = Executors.newSingleThreadScheduledExecutor { r ->
                Thread(r, "snapshore-tick").apply { isDaemon = true }
            }
            // Fixed delay means a slow tick pushes the next one back instead of overlapping; the
            // first runs after two seconds.
            ticker.scheduleWithFixedDelay({ tick(app, pairing) }, 2, 2, TimeUnit.SECONDS)
            this.ticker = ticker
        } catch (e: Exception) {
            // Pieces that started before the exception are stopped again, so a later start
            // begins afresh rather than finding a server and returning.
            stop()
            // failed stays set until a later successful start clears it.
            state = state.copy(running = false, failed = true)
        }
    }

    private fun tick(app: Context, pairing: Pairing) {
        // The returned code is unused here; the call is made for its side effect on the pairing.
        pairing.current()
        val addrs = Addresses.list()
        // Writing only on change avoids recomposition every two seconds.
        if (addrs != state.addresses) state = state.copy(addresses = addrs)

        val now = System.currentTimeMillis()

        // The locks are only for transfers. Once every transfer has finished
        // and a short while has passed, let go.
        if (activeTransfers.get() == 0 && now - lastTransfer.get() > LOCK_IDLE_MS) releaseLocks()

        sample(now)
        updateNotification(app, now)

        // Stop the service and the server once nothing has used them for a
        // while: no screen, no transfer, no pending delete.
        val lastUse = maxOf(state.lastSeen, lastTransfer.get(), uiHiddenAt.get())
        // lastUse is the latest of request, transfer and screen-hide times; with those at 60 000,
        // 120 000 and 30 000 ms, shutdown waits until now passes 420 000 ms.
        if (!uiVisible && activeTransfers.get() == 0 && TrashBroker.pending == null &&
            now - lastUse > IDLE_STOP_MS
        ) {
            // The service is told to stop before the server closes.
            TransferService.stop(app)
            stop() // also closes the server immediately
        }
    }

    /**
     * Five minutes, 300 000 ms.
     */
    private const val IDLE_STOP_MS = 5L * 60 * 1000
    private const val LOCK_IDLE_MS = 30_000L

    // Transfers in flight, and when the last one began or ended.
    private val activeTransfers = AtomicInteger(0)
    /**
     * Stamped at both begin and end, so a long transfer resets the idle clocks at both ends.
     */
    private val lastTransfer = AtomicLong(0)

    private val sentFiles = AtomicLong(0)
    private val sentBytes = AtomicLong(0)
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    /**
     * Pairs of (time, cumulative bytes sent), one per tick, used to compute speed.
     */
    private val samples = ArrayDeque<Pair<Long, Long>>()
    private const val SPEED_WINDOW_MS = 4_000L

    private fun sample(now: Long) {
        val bytes = sentBytes.get()
        synchronized(samples) {
            samples.addLast(now to bytes)
            // At least two samples stay so a rate can be computed; with ticks at 0, 2000, 4000 and
            // 6000 ms, only 0 is dropped since 6000−2000 is not above 4000.
            while (samples.size > 2 && now - samples.first().first > SPEED_WINDOW_MS) samples.removeFirst()
        }
        // The speed is computed from a copy taken under the lock, so later ticks cannot change the
        // list mid-calculation.
        val speed = synchronized(samples) { HomeState.speed(samples.toList()) }
        val next = state.copy(
            sentFiles = sentFiles.get(),
            sentBytes = bytes,
            currentAsset = currentAsset,
            lastTransfer = lastTransfer.get(),
            inFlight = activeTransfers.get(),
            bytesPerSecond = speed,
        )
        // Data class equality skips the write when nothing moved.
        if (next != state) state = next
    }

    /**
     * Written by server threads, read by the ticker.
     */
    @Volatile private var currentAsset: String? = null

    internal fun transferBegan(asset: String) {
        currentAsset = asset
        activeTransfers.incrementAndGet()
        lastTransfer.set(System.currentTimeMillis())
        acquireLocks()
    }

    /**
     * Bytes are counted for partial transfers too; the file count grows only for whole files.
     * currentAsset is left as the last one.
     */
    internal fun transferEnded(bytes: Long, wholeFile: Boolean) {
        activeTransfers.decrementAndGet()
        lastTransfer.set(System.currentTimeMillis())
        sentBytes.addAndGet(bytes)
        if (wholeFile) sentFiles.incrementAndGet()
    }

    @Synchronized
    private fun acquireLocks() {
        // Without a stored context, from start never having run, no locks are taken.
        val context = app ?: return

        if (wakeLock == null) {
            val pm = context.getSystemService(PowerManager::class.java)
            // A PARTIAL_WAKE_LOCK: the CPU stays awake, the screen does not
            // turn on. The timeout is a backstop so it is never held forever.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "snapshore:transfer").apply {
                // Not reference counted: one release frees it however often acquire ran, and
                // acquire happens only while the field is null.
                setReferenceCounted(false)
                // Timeout of one hour.
                acquire(60 * 60 * 1000L)
            }
        }

        if (wifiLock == null) {
            // API 29+ gets the low-latency mode; older versions use the deprecated
            // high-performance one.
            val mode = if (Build.VERSION.SDK_INT >= 29) WifiManager.WIFI_MODE_FULL_LOW_LATENCY
            else @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF
            val wm = context.getSystemService(WifiManager::class.java)
            wifiLock = wm.createWifiLock(mode, "snapshore:transfer").apply {
                setReferenceCounted(false)
                acquire()
            }
        }
    }

    @Synchronized
    private fun releaseLocks() {
        // The isHeld check skips a wake lock its one-hour timeout already released.
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
        wifiLock?.takeIf { it.isHeld }?.release()
        wifiLock = null
    }

    /** Whether the transfer service is running. */
    @Volatile private var serviceRunning = false
    /**
     * Throttle memory for updateNotification: when it last posted and what it showed.
     */
    private var notifiedAt = 0L
    private var notifiedLaptop: String? = null
    private var notifiedFiles = 0L

    private fun updateNotification(app: Context, now: Long) {
        if (!serviceRunning) return
        // At most one post per second.
        if (now - notifiedAt < 1_000) return

        // A laptop name is shown only while its last request is within HomeState.CONNECTED_MS.
        val seen = now - state.lastSeen < HomeState.CONNECTED_MS
        val name = if (seen) state.lastLaptop else null

        // Re-post only when the count or the laptop it shows has changed since the last post.
        val files = sentFiles.get()
        // The first post always happens because notifiedAt starts at 0.
        if (notifiedAt != 0L && files == notifiedFiles && name == notifiedLaptop) return

        notifiedAt = now
        notifiedLaptop = name
        notifiedFiles = files
        state = state.copy(sentFiles = files, sentBytes = sentBytes.get())
        // Posting with the same id replaces the previous notification instead of adding one.
        app.getSystemService(NotificationManager::class.java)
            .notify(1, Notifications.transfer(app, name, files, sentBytes.get()))
    }

    /**
     * The server keeps running; only the transfer locks go.
     */
    fun serviceStopped() {
        serviceRunning = false
        releaseLocks()
    }

    /**
     * Unlike serviceStopped, a timeout also shuts the server down.
     */
    fun serviceTimedOut() {
        serviceRunning = false
        stop()
    }

    @Synchronized
    fun stop() {
        ticker?.shutdownNow(); ticker = null
        advertiser?.stop(); advertiser = null
        server?.stop(); server = null
        releaseLocks()
        state = state.copy(running = false, port = 0)
    }

    /**
     * Both stores drop the laptop, so its marks stop counting in safeOn and safeCount.
     */
    fun forget(laptopId: String) {
        laptops?.forget(laptopId)
        marks?.forget(laptopId)
    }

    /** Names of the laptops an item is marked safe on, for the detail sheet. */
    fun safeOn(a: Asset): List<String> {
        // Before startup there are no marks, so nothing is safe.
        val marked = marks?.laptopsFor(a.id, a.modified) ?: return emptyList()
        if (marked.isEmpty()) return marked
        // Marked ids with no laptop in the current list are dropped, and names follow the list's
        // order.
        return state.laptops.filter { it.id in marked }.map { it.name }
    }

    /**
     * How many library items are marked safe right now, and out of how many.
     * Each mark is checked against the item's current modified stamp, so an
     * item edited after it was marked stops counting.
     */
    fun safeCount(): Pair<Int, Int> {
        // Walks every library item, so the cost grows with the library size.
        val marks = marks ?: return 0 to 0
        val lib = library ?: return 0 to 0
        var safe = 0
        var all = 0
        lib.versions { id, modified ->
            all++
            if (marks.laptopsFor(id, modified).isNotEmpty()) safe++
        }
        return safe to all
    }

    /**
     * Returns (total, free) bytes for the default volume.
     */
    private fun storage(context: Context): Pair<Long, Long>? = try {
        val sm = context.getSystemService(StorageStatsManager::class.java)
        sm.getTotalBytes(StorageManager.UUID_DEFAULT) to sm.getFreeBytes(StorageManager.UUID_DEFAULT)
    } catch (_: Exception) {
        // No numbers when the system refuses to give them.
        null
    }

    /**
     * Api reads this preference per request, so the change applies from the next delete request.
     */
    fun setAllowDelete(context: Context, on: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ALLOW_DELETE, on).apply()
        state = state.copy(allowDelete = on)
    }

    private const val ALLOW_DELETE = "allow_delete"

    private fun allowDelete(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(ALLOW_DELETE, false)

    private fun deviceName(context: Context): String {
        // The user-set device name is used when present; null or blank falls back to the model.
        val setting = Settings.Global.getString(context.contentResolver, "device_name")
        return setting.takeIf { !it.isNullOrBlank() } ?: Build.MODEL
    }

    /**
     * A null versionName, like a missing package, gives an empty string.
     */
    private fun appVersion(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (_: PackageManager.NameNotFoundException) {
        ""
    }
}
