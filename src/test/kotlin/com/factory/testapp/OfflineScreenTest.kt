/*
 * Drives OfflineMainActivity through clicks and dialogs. The functional test is started with a
 * fixed SN, its touch-grid dialog is either cancelled or fully tapped, and its speaker prompt is
 * answered. The saved rows are then read back by SN and sorted by id, which matches step order.
 * Further tests cover a camera error that arrives before onOpened, burn-in start, sampling and
 * stop on one button, CSV export for one SN or for all, and the back button. Records are cleared
 * before each test so that counts start from zero.
 */
package com.factory.testapp

import android.app.ActivityManager
import android.app.AlertDialog
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.factory.testapp.offline.LocalDb
import com.factory.testapp.offline.OfflineAiDiagnosis
import com.factory.testapp.offline.OfflineFunctionalTests
import com.factory.testapp.offline.StepResult
import com.factory.testapp.offline.TestRecord
import com.factory.testapp.offline.TouchGridTestView
import com.factory.testapp.ui.offline.OfflineMainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager

@RunWith(RobolectricTestRunner::class)
class OfflineScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = LocalDb.get(app)

    @Before
    fun clean() {
        db.deleteAllTestRecords()
    }

    private fun startFunctionalTest(): OfflineMainActivity {
        val a = launchApp()
        a.findViewById<EditText>(R.id.etSn).setText("SN-FUNC")
        a.findViewById<View>(R.id.btnStartFunc).performClick()
        // Waits until the alert has a custom view, the touch-grid dialog, before any test acts on
        // it.
        idleUntil { showingAlert().findViewById<View>(android.R.id.custom) != null }
        return a
    }

    private fun finishWithSpeaker(a: OfflineMainActivity, button: Int) {
        // The speaker prompt is recognised by its positive button text, so earlier dialogs cannot
        // be mistaken for it.
        idleUntil { showingAlert().getButton(AlertDialog.BUTTON_POSITIVE)?.text == "声音正常" }
        showingAlert().getButton(button).performClick()
        // Waiting for the final progress text ensures every row is saved before the assertions.
        idleUntil { a.text(R.id.tvFuncProgress).startsWith("功能测试完成") }
    }

    @Test
    fun functionalTestRunsEveryStepInOrderAndSavesEachRow() {
        val a = startFunctionalTest()
        showingAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick() // 取消 the touch grid
        finishWithSpeaker(a, AlertDialog.BUTTON_POSITIVE)

        // Ids grow with insertion, so sorting by id restores step order.
        val rows = db.queryTestRecords("SN-FUNC").sortedBy { it.id }
        // Ten rows: the offline network confirmation first, then the nine test steps.
        assertEquals(listOf("网络(离线确认)", "显示/LCD", "触摸", "扬声器", "麦克风", "存储", "摄像头", "传感器", "CPU/RAM", "系统状态"),
            rows.map { it.item })
        // The cancelled grid is saved as FAIL with 用户取消.
        assertEquals("FAIL" to "用户取消", rows[2].result to rows[2].actualValue)
        assertEquals("PASS", rows[3].result)
        for (r in rows) {
            val step = StepResult(r.item, r.result, r.actualValue, r.referenceValue, r.durationMs, r.detail)
            // Each row's stored diagnosis is the one computed from that row alone.
            assertEquals(OfflineAiDiagnosis.diagnose(listOf(step)).rootCause, r.aiDiagnosis)
        }
        // The summary counts leave out the first, network row.
        val steps = rows.drop(1)
        assertEquals("功能测试完成：PASS ${steps.count { it.result == "PASS" }} / FAIL ${steps.count { it.result == "FAIL" }} / 人工 ${steps.count { it.result == "MANUAL" }}",
            a.text(R.id.tvFuncProgress))
        assertTrue(a.text(R.id.tvFuncResult).startsWith("AI 诊断："))
        assertTrue(a.text(R.id.tvRecords).startsWith("本地记录：共 10 条"))
        // The start button is enabled again after the run.
        assertTrue(a.findViewById<View>(R.id.btnStartFunc).isEnabled)
    }

    @Test
    fun tappingEveryGridPointGivesTheCombinedTouchRow() {
        val a = startFunctionalTest()
        val grid = find(showingAlert().window!!.decorView)!!
        // Taps need a laid-out grid, so the test waits for a width before computing the points.
        idleUntil { grid.width > 0 }
        // Assumes the dialog's grid is 5 by 5, which the 25 events in the expected row confirm.
        val pts = OfflineFunctionalTests(a).buildGrid(grid.width, grid.height, 5, 5).points
        for (p in pts) {
            val t = SystemClock.uptimeMillis()
            // Events from this obtain overload have pressure 1, so no ghost touches are counted.
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0))
            // The UP comes 40 ms after the DOWN, well short of the long-press timeout, so no
            // jitter is counted.
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, p.x, p.y, 0))
        }
        // The speaker prompt is answered with the negative button, which gives a FAIL row.
        finishWithSpeaker(a, AlertDialog.BUTTON_NEGATIVE)

        val rows = db.queryTestRecords("SN-FUNC").sortedBy { it.id }
        val touch = rows[2]
        assertEquals("触摸", touch.item)
        // Every point hit, but one finger is short of the ten-point multi-touch rule.
        assertEquals("漏点率 0.0% / 平均偏差 0.00mm / 边缘死区:否 | 实测最大 1 点 | 鬼触 0 / 长按抖动 0 / 事件 25", touch.actualValue)
        assertEquals("FAIL", touch.result)
        // The negative answer to the speaker prompt is saved as FAIL.
        assertEquals("FAIL", rows[3].result)
    }

    @Test
    fun cancellingTheSpeakerDialogOrACameraErrorGivesAFailRow() {
        // Registers one camera so that the camera step has a device to open.
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val a = startFunctionalTest()
        showingAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleUntil { showingAlert().getButton(AlertDialog.BUTTON_POSITIVE)?.text == "声音正常" }
        showingAlert().cancel() // as a back press does
        // The camera step waits for its open callback: an error comes before onOpened
        fun progress() = a.text(R.id.tvFuncProgress)
        // The step passed to idleUntil runs one main-looper task at a time, so the wait stops at
        // step ⑥ while the camera callback is still pending.
        idleUntil(step = { shadowOf(Looper.getMainLooper()).runOneTask() }) {
            progress().startsWith("⑥") || progress().startsWith("功能测试完成")
        }
        // Reads the shadow's private static fields by reflection to reach the callback and device
        // of the last camera open.
        fun shadowField(name: String) = ShadowCameraManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null)
        (shadowField("lastCallback") as CameraDevice.StateCallback)
            .onError(shadowField("lastDevice") as CameraDevice, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE)
        idleUntil { progress().startsWith("功能测试完成") }

        val rows = db.queryTestRecords("SN-FUNC").sortedBy { it.id }
        // Cancelling the speaker prompt is saved as FAIL with 用户取消.
        assertEquals("FAIL" to "用户取消", rows[3].result to rows[3].actualValue)
        assertEquals("摄像头" to "FAIL", rows[6].item to rows[6].result)
        // No camera could be opened, so the count at the end of actualValue is 0.
        assertTrue(rows[6].actualValue.endsWith("可打开 0"))
    }

    private fun find(v: View): TouchGridTestView? = v as? TouchGridTestView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    @Test
    fun burnInStartsSamplesListsAnomaliesAndStopsOnTheSameButton() {
        // 99% RAM in use is over the 95% threshold
        val am = app.getSystemService(ActivityManager::class.java)
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 1000L shl 20; availMem = 10L shl 20 })
        val a = launchApp()
        // Choosing the 24 h preset relabels the start button before any run begins.
        a.findViewById<View>(R.id.btnAging24h).performClick()
        assertEquals("启动老化（24h）", a.text(R.id.btnStartAging))
        a.findViewById<View>(R.id.btnStartAging).performClick()
        // While a run is active, the same button becomes the stop button.
        assertEquals("停止老化", a.text(R.id.btnStartAging))
        // Waits for both the anomaly list and the first live sample line.
        idleUntil { a.text(R.id.tvAgingAnomaly).isNotEmpty() && a.text(R.id.tvAgingLive).startsWith("采样中") }
        assertTrue(a.text(R.id.tvAgingLive).contains("RAM 99.0%"))
        assertEquals("【严重】RAM: 内存占用超限（99.0%）", a.text(R.id.tvAgingAnomaly).trim())

        val runs = db.readableDatabase.rawQuery("SELECT id, duration_hours, status FROM burnin_runs ORDER BY id DESC LIMIT 1", null)
        runs.moveToFirst()
        val runId = runs.getLong(0)
        // The run row keeps the chosen 24 hours and stays running until it is stopped.
        assertEquals(24 to "running", runs.getInt(1) to runs.getString(2))
        runs.close()
        // By this point exactly one sample has been stored, with one RAM anomaly.
        assertEquals(1, db.querySamples(runId).size)
        assertEquals(listOf("RAM"), db.queryAnomalies(runId).map { it.kind })

        a.findViewById<View>(R.id.btnStartAging).performClick()
        // Stopping by hand replaces the live line and restores the start label.
        assertEquals("老化已手动停止", a.text(R.id.tvAgingLive))
        assertEquals("启动老化（24h）", a.text(R.id.btnStartAging))
    }

    @Test
    fun exportWritesTheRecordsOfTheSnAsCsv() {
        fun rec(sn: String, actual: String) = TestRecord(sn = sn, model = "M", sessionId = "s", item = "存储",
            result = "PASS", actualValue = actual, referenceValue = "≥2GB", durationMs = 5, detail = "a,b\nc",
            aiDiagnosis = "无", severity = "通过", confidence = 0.95, suggestion = "放行", offline = true,
            networkType = "offline", createdAt = 1_700_000_000_000)
        // The actual value contains a comma, so the export has to replace it to keep 16 fields.
        db.insertTestRecord(rec("SN-A", "写 1,读 2"))
        db.insertTestRecord(rec("SN-A", "ok"))
        db.insertTestRecord(rec("SN-B", "ok"))
        val a = launchApp()
        idleUntil { a.text(R.id.etSn).isNotEmpty() }

        fun export(sn: String): List<String> {
            a.findViewById<EditText>(R.id.etSn).setText(sn)
            // Clears the result text so that the wait below sees only this export's message.
            a.findViewById<TextView>(R.id.tvFuncResult).text = ""
            a.findViewById<View>(R.id.btnExport).performClick()
            idleUntil { a.text(R.id.tvFuncResult).startsWith("CSV 已导出：") }
            val f = File(a.text(R.id.tvFuncResult).removePrefix("CSV 已导出："))
            // The file must sit in Download/FactoryTest, checked through its parent and
            // grandparent directory names.
            assertEquals("Download/FactoryTest", f.parentFile!!.parentFile!!.name + "/" + f.parentFile!!.name)
            // The name carries the SN, or 全部 for a blank one, followed by a number.
            assertTrue(f.name, f.name.matches(Regex("离线测试记录_${if (sn.isBlank()) "全部" else sn}_\\d+\\.csv")))
            return f.readLines()
        }
        val lines = export("SN-A")
        assertEquals("SN,机型,SessionID,测试项目,结果,实际值,参考值,耗时ms,详情,AI诊断,严重等级,置信度,维修建议,离线,网络,时间", lines[0])
        assertEquals(3, lines.size)
        // Sixteen fields on every line show that no value adds an extra comma.
        assertTrue(lines.drop(1).all { it.startsWith("SN-A,M,s,存储,PASS,") && it.split(",").size == 16 })
        // Commas become ； and the newline becomes a space: a,b\nc is exported as a；b c.
        assertTrue(lines.any { it.contains(",写 1；读 2,") && it.contains(",a；b c,") })
        // A blank SN exports all three records plus the header line.
        assertEquals(4, export(" ").size)
    }

    @Test
    fun backHomeFinishesTheScreen() {
        val a = launchApp()
        a.findViewById<View>(R.id.btnBackHome).performClick()
        // The back button finishes the activity.
        assertTrue(a.isFinishing)
    }
}
