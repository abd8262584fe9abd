/*
 * Picks the one screen to show from the stored state's welcomed flag and the activity's own held
 * flag, then draws a laptop's pending delete request over it. The permission lists are worked out
 * again only when grants changes. grants goes up on every resume and every permission result, so a
 * grant made in the dialog or in system settings reaches the screens. Once held is true, the
 * server and the transfer service start when Continue is pressed and again on each resume.
 * Hub.load runs before anything reads Hub.state or Hub.missing.
 */
package io.github.calnozo.snapshore

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import io.github.calnozo.snapshore.permissions.Need
import io.github.calnozo.snapshore.service.TransferService
import io.github.calnozo.snapshore.service.TrashBroker
import io.github.calnozo.snapshore.ui.Access
import io.github.calnozo.snapshore.ui.AppFrame
import io.github.calnozo.snapshore.ui.DeletePrompt
import io.github.calnozo.snapshore.ui.PermissionsScreen
import io.github.calnozo.snapshore.ui.WelcomeScreen
import io.github.calnozo.snapshore.ui.theme.SnapshoreTheme

/**
 * The launcher: Welcome until the user starts, the permissions until every need is held and
 * Continue is pressed, then the tabs; a laptop's delete request shows over all of them.
 */
class MainActivity : ComponentActivity() {
    // Needs already asked for once: Android stops showing its dialog, so a second ask opens settings.
    private var asked by mutableStateOf(emptySet<Need>())

    // Bumped whenever a grant may have changed, so the screens read the permissions again.
    private var grants by mutableIntStateOf(0)

    // True once every need is held and the user went past the permissions screen.
    private var held by mutableStateOf(false)

    /**
     * onCreate only loads and decides held. It does not start the server: onResume always follows
     * it and starts the server when held is already true.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Hub.load(this)
        // A user who already holds every need skips the permissions screen on launch.
        held = Hub.missing(this).isEmpty()
        setContent {
            val state = Hub.state
            // Only "light" and "dark" force a theme; any other stored value follows the system
            // setting.
            val dark = when (state.theme) {
                "light" -> false
                "dark" -> true
                else -> isSystemInDarkTheme()
            }
            SnapshoreTheme(dark) {
                // Keyed on grants, so the system is asked again only after a resume or a
                // permission result, not on every recomposition.
                val missing = remember(grants) { Hub.missing(this) }
                // Each need this SDK requires, paired with whether it is held. For example, if
                // only X is missing, the list holds (X, false) and every other need with true.
                val needs = remember(missing) { Need.required(Build.VERSION.SDK_INT).map { it to (it !in missing) } }
                // Re-read on the same key as missing. Only the Partial case reaches the
                // permissions screen, as a boolean.
                val access = remember(grants) { Hub.mediaAccess(this) }
                Box(Modifier.fillMaxSize()) {
                    when {
                        !state.welcomed -> WelcomeScreen { Hub.welcomed(this@MainActivity) }
                        // The last lambda is Continue. It checks the grants at the moment of the
                        // press rather than trusting the remembered list, so a press while a need
                        // is still missing keeps this screen up.
                        !held -> PermissionsScreen(needs, asked, access == Access.Partial, ::grant) {
                            held = Hub.missing(this@MainActivity).isEmpty()
                            if (held) startServer()
                        }
                        else -> AppFrame(
                            state, access, needs,
                            onChoose = ::chooseAgain,
                            onForget = Hub::forget,
                            onAllowDelete = { Hub.setAllowDelete(this@MainActivity, it) },
                            onTheme = { Hub.setTheme(this@MainActivity, it) },
                            onOpenSettings = { openSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS) },
                        )
                    }
                    // Drawn after the when inside the same Box, so it lies on top of whichever
                    // screen is showing, the welcome and permissions screens included.
                    TrashBroker.pending?.let { DeletePrompt(it, TrashBroker::answer) }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with onScreen(false) in onPause, so the two calls bracket the time the activity
        // is resumed.
        Hub.onScreen(true)
        // Back from the system's settings: what it changed shows at once.
        grants++
        if (held) startServer()
    }

    override fun onPause() {
        Hub.onScreen(false)
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Bumped whatever grantResults says and for either request code. The screens then read the
        // actual grants instead of this callback's arrays.
        grants++
    }

    /**
     * Runs on every resume while held, so over the activity's life it is called many times, not
     * once.
     */
    private fun startServer() {
        Hub.start(this)
        TransferService.start(this)
    }

    /**
     * A special need always opens the manage-media screen. A need already asked for opens the
     * app's details page, because the system's dialog may not appear again. Otherwise the need is
     * recorded in asked before the request, so the next tap on it takes the settings branch.
     */
    private fun grant(need: Need) {
        when {
            need.special -> openSettings(Settings.ACTION_REQUEST_MANAGE_MEDIA)
            need in asked -> openSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            else -> {
                asked = asked + need
                // The request code is not checked in onRequestPermissionsResult; any result just
                // bumps grants.
                requestPermissions(need.permissions.toTypedArray(), 1)
            }
        }
    }

    /** Asks again, so that the user can pick other photos or allow them all. */
    private fun chooseAgain() {
        val visual = listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        // From API 34 the user-selected permission is asked for alongside images and video, so the
        // system offers its choice of photos again.
        val extra = if (Build.VERSION.SDK_INT >= 34) listOf(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) else emptyList()
        requestPermissions((visual + extra).toTypedArray(), 2)
    }

    private fun openSettings(action: String) {
        // The package: uri makes the settings screen open on this app rather than on a general
        // list.
        startActivity(Intent(action, Uri.fromParts("package", packageName, null)))
    }
}
