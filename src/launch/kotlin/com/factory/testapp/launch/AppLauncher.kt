/*
 * Drives the app inside Robolectric from the command line: main stores its arguments in the
 * launch.steps system property and runs launch through JUnitCore, and the exit code follows the
 * test outcome. launch resolves the manifest's launcher activity, then runs press, settle and show
 * for each step. Every action is therefore followed by running the main looper until the visible
 * texts hold still, and then by printing them. press, allTexts and show all use the dialog
 * Robolectric last opened, if it is still showing, so while a dialog is up a step is read as a
 * button text, never as a view id.
 */
package com.factory.testapp.launch

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.factory.testapp.data.ApiClient
import com.factory.testapp.data.CookieStore
import com.factory.testapp.data.HeartbeatRequest
import com.factory.testapp.data.LoginRequest
import com.factory.testapp.data.QrRegisterRequest
import com.factory.testapp.data.QrScanRequest
import com.factory.testapp.offline.OfflineFunctionalTests
import com.factory.testapp.offline.TouchGridTestView
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Robolectric's default network lacks INTERNET; gives the host a Wi-Fi network with internet. */
fun connectHostNetwork() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // Attaches the capabilities to whichever network is active, so code that asks about the active
    // network's capabilities sees Wi-Fi with internet.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/**
 * Starts the app in Robolectric as Android does: the Application that the manifest names, then
 * its launcher activity. Each argument is then pressed in order: a view id on the screen
 * (btnStartFunc), the text of a button of the open dialog (声音正常), `grid` to tap every point
 * of the touch grid (ten fingers on the first), `api` to call each device-panel API, or
 * `wait=<seconds>`. After each step it prints the texts that the screen shows; at the end it
 * writes a PNG of the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    /**
     * Set once in launch; every other method reads its window, so none of them may run before the
     * activity is built.
     */
    private lateinit var activity: Activity

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}")
        // The network is only faked when a server base URL is given as a system property, so runs
        // without one keep Robolectric's default network.
        if (System.getProperty("api.base.url") != null) connectHostNetwork()
        // Resolves the launcher activity through the package manager, as the home screen would;
        // the !! ends the run at once if the manifest declares none.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() takes the activity through create, start, resume and visible, so the first
        // layout exists and its views take clicks before settle runs.
        activity = Robolectric.buildActivity(cls, intent).setup().get()
        settle()
        show("启动")
        // Steps come from a comma-separated property and blank entries are dropped: "api,,wait=5"
        // yields api then wait=5, and an empty property shows only the start screen.
        for (step in System.getProperty("launch.steps", "").split(',').filter { it.isNotBlank() }) {
            press(step)
            settle()
            show(step)
        }
        // Once a step has closed the screen, the PNG is skipped.
        if (!activity.isFinishing) writePng(activity.window.decorView, File("target/screen.png"))
    }

    private fun press(step: String) {
        val dialog = openDialog()
        // The order of the branches matters: wait, api and grid are keywords checked first. Any
        // other step is a button text while a dialog is showing, and only otherwise a view id
        // entry name resolved in the app package, e.g. btnStartFunc resolving to its R.id and
        // being clicked.
        when {
            // wait=5 gives settle a minimum of 5000 ms; a value that is not a number throws
            // NumberFormatException and fails the run.
            step.startsWith("wait=") -> settle(step.removePrefix("wait=").toLong() * 1000)
            step == "api" -> callApi()
            // grid needs an open dialog that holds a TouchGridTestView; without one the !! or
            // first() throws.
            step == "grid" -> tapGrid(findViews(dialog!!.window!!.decorView).filterIsInstance<TouchGridTestView>().first())
            dialog != null -> dialogButton(dialog, step).performClick()
            else -> activity.findViewById<View>(activity.resources.getIdentifier(step, "id", activity.packageName)).performClick()
        }
    }

    /**
     * The latest dialog may already be dismissed, so only one that is still showing counts.
     */
    private fun openDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * Looks for an exact text match among the three standard AlertDialog buttons; the cast fails
     * on a dialog that is not an AlertDialog, and first throws NoSuchElementException when no
     * button matches.
     */
    private fun dialogButton(dialog: Dialog, text: String): Button =
        listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
            .mapNotNull { (dialog as AlertDialog).getButton(it) }
            .first { it.text.toString() == text }

    /** Ten fingers down together from the first point, then each further point tapped in turn. */
    private fun tapGrid(view: TouchGridTestView) {
        // Uses a 5 by 5 grid at the view's current size, so the points agree with the view's own
        // targets only when it was built with 5 columns and 5 rows.
        val points = OfflineFunctionalTests(view.context).buildGrid(view.width, view.height, 5, 5).points
        val t = SystemClock.uptimeMillis()
        val ten = points.take(10)
        // The view scores only ACTION_DOWN, against its first point, so the ten-finger press
        // counts as the first tap; the pointer downs and ups only raise the view's peak pointer
        // count.
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, ten.take(1)))
        // Finger k joins as the (k+1)th pointer, with its index packed into bits 8 and up: k = 3
        // gives ACTION_POINTER_DOWN or 0x300, and that event carries the first four points.
        for (k in 1 until 10) view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN or (k shl 8), ten.take(k + 1)))
        // Fingers lift in reverse order, each event still listing the finger that lifts, until one
        // finger is left for the final ACTION_UP.
        for (k in 9 downTo 1) view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_UP or (k shl 8), ten.take(k + 1)))
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, ten.take(1)))
        // The first point has already been scored, so the rest are tapped one at a time; the UP
        // after the last one makes the view call onDone.
        for (p in points.drop(1)) {
            view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, listOf(p)))
            view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, listOf(p)))
        }
    }

    private fun touch(t: Long, action: Int, points: List<OfflineFunctionalTests.GridPoint>): MotionEvent {
        // Pointer ids equal list positions, so each finger keeps its id from down to up; pressure
        // 1 keeps the view from counting a ghost touch, which it counts at pressure 0.
        val props = Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].x; y = points[it].y; pressure = 1f; size = 1f } }
        // Down time and event time are equal, so the view never sees a held press and counts no
        // jitter.
        return MotionEvent.obtain(t, t, action, points.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }

    /** Calls each device-panel API of the started app's ApiClient and prints what came back. */
    private fun callApi() = runBlocking {
        println("ensureCsrf: " + CookieStore.ensureCsrf(activity))
        val api = ApiClient.api()
        // Each token is stored on ApiClient before the next call is made, so the calls must keep
        // this order.
        val login = api.login(LoginRequest("operator", "factory")).also { println("login: $it") }
        ApiClient.setAuthToken(login.token)
        // Registers with the SN shown in the current screen's etSn field; on a screen without that
        // view, findViewById returns null and the call throws.
        val reg = api.qrRegister(QrRegisterRequest(activity.findViewById<TextView>(com.factory.testapp.R.id.etSn).text.toString(), Build.MODEL)).also { println("qrRegister: $it") }
        ApiClient.setSessionToken(reg.sessionToken)
        // qrPoll runs both before and after qrScan so that the two printed answers can be
        // compared.
        println("qrPoll: " + api.qrPoll())
        println("qrScan: " + api.qrScan(QrScanRequest(reg.bindToken, "operator")))
        println("qrPoll: " + api.qrPoll())
        println("heartbeat: " + api.heartbeat(HeartbeatRequest("online", currentView = "offline")))
    }

    /** Runs the main looper until the screen has stopped changing, as background work posts back. */
    private fun settle(minMs: Long = 0) {
        val start = System.currentTimeMillis()
        var last = ""
        var stableSince = start
        // Gives up 60 s past minMs even if the texts keep changing, so a ticking display cannot
        // hang the run.
        while (System.currentTimeMillis() - start < minMs + 60_000) {
            // Runs all due main-looper tasks, so results posted from background threads reach the
            // views.
            shadowOf(Looper.getMainLooper()).idle()
            val now = allTexts()
            val t = System.currentTimeMillis()
            if (now != last) { last = now; stableSince = t }
            // Returns once minMs has passed and the texts have not changed for 1.5 s: with wait=5
            // it returns no earlier than 5 s, and at 5.5 s if the screen last changed at 4 s.
            if (t - start >= minMs && t - stableSince >= 1500) return
            // Sleeps in real time so background threads get the chance to post more work.
            Thread.sleep(100)
        }
    }

    /**
     * Joins the activity texts and the dialog texts into one string, so a change in either
     * restarts the stability window.
     */
    private fun allTexts(): String = listOfNotNull(
        activity.takeIf { !it.isFinishing }?.window?.decorView,
        openDialog()?.window?.decorView
    ).flatMap { texts(it) }.joinToString("\n")

    private fun show(step: String) {
        println("== $step ==")
        if (activity.isFinishing) println("(界面已关闭)")
        else texts(activity.window.decorView).forEach { println(it) }
        openDialog()?.let { d ->
            println("-- 对话框 --")
            texts(d.window!!.decorView).forEach { println(it) }
        }
    }

    /**
     * Walks shown TextViews with non-empty text, buttons and edit fields included, in layout
     * order, and prefixes each with its id entry name, e.g. [tvNetStatus] ● 离线. An id with no
     * resource entry makes the lookup throw and prints as the bare text.
     */
    private fun texts(root: View): List<String> = findViews(root)
        .filter { it is TextView && it.isShown && it.text.isNotEmpty() }
        .map { v ->
            val name = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
            val label = (v as TextView).text.toString()
            if (name != null) "[$name] $label" else label
        }

    /**
     * Pre-order walk: the root comes first, then each child's subtree in child order.
     */
    private fun findViews(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { findViews(g.getChildAt(it)) } } ?: emptyList())

    private fun writePng(view: View, out: File) {
        // The view must already be laid out; a width or height of zero makes createBitmap throw.
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        // Creates the target directory under the working directory if it is missing.
        out.absoluteFile.parentFile.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PNG: ${out.absolutePath}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // The arguments travel through a system property because JUnitCore creates the test
            // class itself and passes it nothing.
            System.setProperty("launch.steps", args.joinToString(","))
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            // Exits with 1 on any failure, after the stack traces are printed, so a calling script
            // can detect a failed step.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
