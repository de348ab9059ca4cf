/*
 * Shared Robolectric helpers: starting the main activity from the manifest's launch intent,
 * pumping the main looper until a condition holds, reading a TextView's text, and getting the
 * alert dialog on screen.
 */
package com.factory.testapp

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.widget.TextView
import com.factory.testapp.ui.offline.OfflineMainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Runs the main looper until [done] holds, while background work posts back to it; [step] runs it
 * once each time round.
 */
fun idleUntil(timeoutMs: Long = 20_000, step: () -> Unit = { shadowOf(Looper.getMainLooper()).idle() }, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        step()
        if (done()) return
        // step and done both run before the deadline check, so a pass that ends late still
        // succeeds; only a further pass throws.
        check(System.currentTimeMillis() < end) { "timed out" }
        // The pause lets background threads make progress before the looper runs again.
        Thread.sleep(20)
    }
}

/** Starts the launcher activity of the manifest, as Android does. */
fun launchApp(): OfflineMainActivity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(OfflineMainActivity::class.java, intent).setup().get()
}

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

/**
 * Throws if the latest dialog is not showing or is not an AlertDialog.
 */
fun showingAlert(): AlertDialog = ShadowDialog.getLatestDialog().also { check(it.isShowing) } as AlertDialog
