// Stand-in for the phone itself (its screen, buttons, system dialogs and service host): runs the
// app's MainActivity under Robolectric and reads one command a line from standard input. It does
// the host's part and no more; the app's own code does the rest.
package io.github.calnozo.snapshore.stubs

import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.github.calnozo.snapshore.MainActivity
import io.github.calnozo.snapshore.permissions.Need
import io.github.calnozo.snapshore.service.TransferService
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.system.exitProcess

/** `mvn -q test-compile exec:java -Dexec.args="PHOTOS APPDATA"`: see the README. */
object Repl {
    // System properties: the session runs in Robolectric's own class loader, which has its own Repl.
    val photos get() = File(System.getProperty("snapshore.photos"))
    val appData get() = File(System.getProperty("snapshore.appdata"))

    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("snapshore.photos", File(args.getOrNull(0) ?: "photos").absolutePath)
        System.setProperty("snapshore.appdata", File(args.getOrNull(1) ?: "target/appdata").absolutePath)
        appData.mkdirs()
        val result = JUnitCore.runClasses(ReplSession::class.java)
        result.failures.forEach { println(it.trace) }
        // Robolectric's looper thread is not a daemon: without this the JVM never ends.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class ReplSession {
    @get:Rule val rule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private var service: ServiceController<TransferService>? = null
    private var answered: Any? = null
    private var onScreen = true

    @Test
    fun repl() {
        // The app's own files live in the data folder across starts.
        Repl.appData.copyRecursively(app.dataDir, overwrite = true)
        // What the user allowed on an earlier start stays allowed, as on a phone; media management
        // starts refused, as it does for a newly installed app.
        grants.takeIf { it.exists() }?.readLines()?.forEach(::grant)
        if (!grants.exists() || "MANAGE_MEDIA" !in grants.readLines()) setManageMedia(AppOpsManager.MODE_DEFAULT)
        MediaStoreStandIn.folder = Repl.photos
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        clockStart = rule.mainClock.currentTime
        awakeSince = System.currentTimeMillis()
        settle(500)
        println("ready: tap TEXT | swipe up|down | text | shot FILE | allow | back | home | open | wait SECONDS | quit")
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            // The time spent waiting for a line does not count: the app runs only while a command does.
            awakeSince = System.currentTimeMillis()
            val cmd = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "")
            if (cmd == "quit") break
            val r = runCatching {
                when (cmd) {
                    "tap" -> tap(arg)
                    "swipe" -> swipe(arg)
                    "text" -> texts().forEach(::println)
                    "shot" -> scenario.onActivity { shot(it, File(arg.ifEmpty { "target/shot.png" })) }
                    "allow" -> {
                        scenario.onActivity(::allow)
                        // The user comes back from the dialog or the settings screen.
                        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
                    }
                    "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    "home" -> scenario.moveToState(Lifecycle.State.CREATED).also { onScreen = false }
                    "open" -> scenario.moveToState(Lifecycle.State.RESUMED).also { onScreen = true }
                    "wait" -> settle((arg.toDouble() * 1000).toLong())
                    "" -> Unit
                    else -> error("unknown command $cmd")
                }
                settle(300)
            }
            println(r.exceptionOrNull()?.let { "error: $it" } ?: "ok $line")
        }
        saveData()
    }

    /** Clicks the topmost (last drawn) node that shows [text] or is described by it. */
    private fun tap(text: String) {
        val node = rule.onAllNodes(hasText(text) or hasContentDescription(text), useUnmergedTree = true).onLast()
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** A finger's swipe over the middle of the screen: `up` scrolls on towards the end, `down` back. */
    private fun swipe(direction: String) {
        rule.onAllNodes(isRoot()).onLast().performTouchInput {
            val (near, far) = centerY + height / 8f to centerY - height / 8f
            when (direction) {
                "up" -> swipeUp(near, far)
                "down" -> swipeDown(far, near)
                else -> error("swipe up or swipe down")
            }
        }
    }

    /** Every text and description on screen, top to bottom. */
    private fun texts(): List<String> {
        val out = ArrayList<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[$it]" }
            n.children.forEach(::walk)
        }
        // Off screen (after `home`) only the status bar is seen.
        if (onScreen) rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        // The status bar's notifications are on the phone's screen too.
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            out += "notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
        }
        return out
    }

    private fun shot(activity: MainActivity, file: File) {
        val v = activity.window.decorView
        val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Answers what the app opened last as a user who allows: a permission dialog or a settings screen. */
    private fun allow(activity: MainActivity) {
        val asked = shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered }
        val opened = shadowOf(activity).nextStartedActivity
        when {
            opened?.action == Settings.ACTION_REQUEST_MANAGE_MEDIA -> grant("MANAGE_MEDIA")
            // Every non-special permission is granted at once, whereas on the settings screen a
            // phone's user switches each one separately.
            opened?.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS ->
                Need.entries.filter { !it.special }.flatMap { it.permissions }.forEach(::grant)
            asked != null -> {
                asked.requestedPermissions.forEach(::grant)
                answered = asked
                // The array's zeros equal PERMISSION_GRANTED, so every permission asked for is
                // reported as granted. The result is handed straight to the activity rather than
                // through a system dialog.
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
            }
            else -> error("nothing to allow")
        }
    }

    private val grants get() = File(Repl.appData, "host-grants")

    /** Grants a runtime permission, or media management, and keeps it for the next start. */
    private fun grant(permission: String) {
        if (permission == "MANAGE_MEDIA") setManageMedia(AppOpsManager.MODE_ALLOWED) else shadowOf(app).grantPermissions(permission)
        if (!grants.exists() || permission !in grants.readLines()) grants.appendText("$permission\n")
    }

    private fun setManageMedia(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MANAGE_MEDIA, app.applicationInfo.uid, app.packageName, mode)

    /** Lets [ms] of real time pass: the server works meanwhile; the main looper, frames and services follow. */
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            Thread.sleep(16)
            follow()
            shadowOf(Looper.getMainLooper()).idle()
            host()
        } while (System.currentTimeMillis() < end)
        saveData()
    }

    // Compose's clock (frames, and the app's `delay`s) follows the real time that passes while
    // commands run, as the phone's clock does, a little slower: a frame's own work takes real time
    // that the clock only catches up on later, and a `delay` must never end before the real clock
    // that the app reads has got there. Taps and swipes move the clock by their frames; it then
    // waits for the real time to catch up.
    private var awake = 0L
    private var awakeSince = System.currentTimeMillis()
    private var clockStart = 0L

    private fun follow() {
        val now = System.currentTimeMillis()
        awake += now - awakeSince
        awakeSince = now
        val due = clockStart + awake * 98 / 100 - rule.mainClock.currentTime
        if (due > 0) rule.mainClock.advanceTimeBy(due, ignoreFrameDuration = true)
    }

    /** The system's part for services: runs a started TransferService and ends a stopped one. */
    private fun host() {
        val started: Intent? = shadowOf(app).nextStartedService
        if (started?.component?.className == TransferService::class.java.name && service == null) {
            // Only TransferService is run, and only while none is running: a later start intent
            // gets no second onStartCommand, and other services are never created. Android, by
            // contrast, calls onStartCommand for every startService.
            service = Robolectric.buildService(TransferService::class.java, started).create().startCommand(0, 1)
        }
        val stopped: Intent? = shadowOf(app).nextStoppedService
        if (stopped?.component?.className == TransferService::class.java.name) {
            // The service is only destroyed when its stop intent is seen on the next settle step,
            // not at the moment stopService or stopSelf is called as on Android.
            service?.destroy()
            service = null
        }
    }

    private fun saveData() {
        listOf("files", "shared_prefs").forEach { d ->
            File(app.dataDir, d).takeIf { it.exists() }?.copyRecursively(File(Repl.appData, d), overwrite = true)
        }
    }
}
