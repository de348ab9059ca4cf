/*
 * Tests the offline engine without its screens. It covers the OfflineFunctionalTests step runner
 * and evaluators, how OfflineAiDiagnosis picks a rule and scales confidence, BurnInEngine's
 * anomaly order, finish callback and crash handler, and LocalDb's sample read-back and statistics.
 * The burn-in tests wait with idleUntil for listener callbacks and stop the engine before they
 * assert. Tests that count rows either clear the table first or select by run id.
 */
package com.factory.testapp

import android.app.ActivityManager
import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import com.factory.testapp.offline.BurnInAnomaly
import com.factory.testapp.offline.BurnInEngine
import com.factory.testapp.offline.BurnInSample
import com.factory.testapp.offline.LocalDb
import com.factory.testapp.offline.OfflineAiDiagnosis
import com.factory.testapp.offline.OfflineFunctionalTests
import com.factory.testapp.offline.OfflineFunctionalTests.GridPoint
import com.factory.testapp.offline.StepResult
import com.factory.testapp.offline.TestRecord
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfflineEngineTest {
    private val app = RuntimeEnvironment.getApplication()
    private val tests = OfflineFunctionalTests(app)

    @Test
    fun runAllReportsNineStepsAndTurnsAThrowingStepIntoAFailRow() {
        // No window service: the display and touch-grid steps throw
        val noWindow = object : ContextWrapper(app) {
            // Returning null for the window service makes the display and touch-grid steps throw,
            // while every other service stays real.
            override fun getSystemService(name: String): Any? =
                if (name == Context.WINDOW_SERVICE) null else super.getSystemService(name)
        }
        val progress = mutableListOf<String>()
        // The callback receives the step index and the total; its third argument is not used here.
        val rows = runBlocking { OfflineFunctionalTests(noWindow).runAll("SN", "M") { i, n, _ -> progress += "$i/$n" } }
        // One callback for each step, 1/9 through 9/9, the two throwing steps included.
        assertEquals((1..9).map { "$it/9" }, progress)
        // A step that throws is saved under 未命名, so the first two rows share that item name.
        assertEquals(listOf("未命名", "未命名", "扬声器", "麦克风", "存储", "摄像头", "传感器", "CPU/RAM", "系统状态"), rows.map { it.item })
        assertEquals("FAIL" to "异常", rows[0].result to rows[0].actualValue)
        assertTrue(rows[0].detail.contains("WindowManager"))
        // The instance method must give the same diagnosis as the object for the same rows.
        assertEquals(OfflineAiDiagnosis.diagnose(rows), tests.diagnose(rows))
    }

    @Test
    fun cameraNeedsFiveFramesAndNoError() {
        // Five frames is the passing minimum: 5 passes and 4 fails, and an error fails even at 30
        // frames, with its text appended after 异常: .
        assertEquals("PASS", tests.evaluateCamera(5, 3000).result)
        assertEquals("FAIL", tests.evaluateCamera(4, 3000).result)
        val err = tests.evaluateCamera(30, 3000, "断流")
        assertEquals("FAIL" to "异常: 断流", err.result to err.actualValue)
    }

    @Test
    fun tapsPassWithinThreeMillimetresAndTheGridSummaryFailsOnAnyMiss() {
        // At density 3, 3 mm is 56.7 px
        val p = GridPoint(0, 100f, 100f)
        // An offset of 56 px lies inside that limit and one of 58 px lies outside it.
        assertTrue(tests.evaluateTap(p, 156f, 100f, 3f).pass)
        assertFalse(tests.evaluateTap(p, 158f, 100f, 3f).pass)

        val grid = tests.buildGrid(600, 600).points
        // Every tap lands 0.5 px off at density 1, well inside the tolerance.
        val hits = grid.map { tests.evaluateTap(it, it.x + 0.5f, it.y, 1f) }
        assertEquals("PASS", tests.summarizeGrid(hits, 1f, 10).result)
        // An empty tap list fails; it does not pass by default.
        assertEquals("FAIL", tests.summarizeGrid(emptyList(), 1f, 10).result)
        val miss = tests.evaluateTap(grid[12], grid[12].x + 20f, grid[12].y, 1f)
        // Replacing one report with a tap 20 px off is enough to fail the whole grid.
        assertEquals("FAIL", tests.summarizeGrid(hits - hits[12] + miss, 1f, 10).result)
        // Each tap is within 3 mm, but the outer ring, right and bottom too, deviates far more than the centre
        val edgy = grid.map { tests.evaluateTap(it, it.x + if (it.x == 500f || it.y == 500f) 3f else 0.5f, it.y, 1f) }
        val dead = tests.summarizeGrid(edgy, 1f, 10)
        assertEquals("FAIL", dead.result)
        // The dead-zone flag is the last field of actualValue.
        assertTrue(dead.actualValue.endsWith("边缘死区:是"))
    }

    /**
     * Values are empty and the duration is zero; only item and result matter to these rules.
     */
    private fun step(item: String, result: String) = StepResult(item, result, "", "", 0)

    @Test
    fun diagnosisPicksTheMostSevereRuleAndScalesConfidenceByMatchedWeight() {
        val pass = OfflineAiDiagnosis.diagnose(listOf(step("存储", "PASS")))
        // When no rule matches, the diagnosis is 通过 at confidence 0.95.
        assertEquals("通过" to 0.95, pass.severity to pass.confidence)

        // The touch steps' own text names 鬼触 and 边缘死区; only a failed one is a touch fault
        assertEquals("通过", OfflineAiDiagnosis.diagnose(listOf(tests.testTouchGrid())).severity)
        // A failed item that no rule covers is no pass
        val cam = OfflineAiDiagnosis.diagnose(listOf(step("扬声器", "FAIL"), step("摄像头", "FAIL")))
        // Both failed items are named, in input order, in the root cause.
        assertEquals("测试项未通过：扬声器、摄像头" to "一般", cam.rootCause to cam.severity)

        val mic = OfflineAiDiagnosis.diagnose(listOf(step("麦克风", "FAIL")))
        // The microphone rule alone gives a confidence of 0.5.
        assertEquals("麦克风模组/主板 MIC 供电异常" to 0.5, mic.rootCause to mic.confidence)

        val three = OfflineAiDiagnosis.diagnose(listOf(step("麦克风", "FAIL"), step("存储", "FAIL"), step("CPU/RAM", "FAIL")))
        assertEquals("严重", three.severity)
        // Three matched rules give 2.6 / 3, about 0.867, so confidence follows the total weight of
        // the matched rules divided by their count.
        assertEquals(2.6 / 3, three.confidence, 1e-9)
        assertEquals(3, three.evidence.size)

        // A 致命 rule listed last beats the 严重 rule listed first; four hits clamp at 0.98
        val samples = (0 until 10).map { sample(it, touchOk = false, displayOk = false) }
        // A failed touch grid, ten samples with touch and display down, and one crash make several
        // rules match at once.
        val worst = OfflineAiDiagnosis.diagnose(listOf(step("触摸网格", "FAIL")), samples, crashCount = 1)
        assertEquals("老化期间显示异常（屏体热失效）", worst.rootCause)
        assertEquals(0.98, worst.confidence, 1e-9)
    }

    @Test
    fun diagnosisReadsTemperaturePeaksAndTrendsFromSamples() {
        // Zero readings are not peaks; 20 samples whose later half runs 10 °C hotter are a trend
        val trend = (0 until 20).map { sample(it, tempC = if (it < 10) 40.0 else 50.0) }
        assertEquals("老化过程温度持续爬升（散热失效）", OfflineAiDiagnosis.diagnose(emptyList(), trend).rootCause)
        // A single 80 °C reading is a peak and raises the severity to 严重.
        assertEquals("严重", OfflineAiDiagnosis.diagnose(emptyList(), listOf(sample(0, tempC = 80.0))).severity)
        assertEquals("通过", OfflineAiDiagnosis.diagnose(emptyList(), listOf(sample(0, tempC = 0.0))).severity)
    }

    /**
     * Only the index, the temperature and the touch and display flags vary between samples; the
     * run id is fixed at 1.
     */
    private fun sample(i: Int, tempC: Double = 40.0, touchOk: Boolean = true, displayOk: Boolean = true) =
        BurnInSample(1, i.toLong(), tempC, 10.0, 50.0, 60.0, 80.0, 10.0, touchOk, true, displayOk, false)

    /**
     * Collects listener callbacks; finishedOnMain records whether the finished state arrived on
     * the main looper's thread.
     */
    private class Recorder : BurnInEngine.Listener {
        val anomalies = mutableListOf<BurnInAnomaly>()
        val states = mutableListOf<String>()
        var finishedOnMain = false
        override fun onSample(s: BurnInSample) {}
        override fun onAnomaly(a: BurnInAnomaly) { anomalies += a }
        override fun onState(state: String, runId: Long) {
            states += state
            if (state == "finished") finishedOnMain = Looper.myLooper() == Looper.getMainLooper()
        }
    }

    @Test
    fun burnInReportsOnlyTheFirstAnomalyInRuleOrder() {
        val engine = BurnInEngine(app)
        val rec = Recorder()
        // Low fps and bad touch, audio and display all match rules, yet only the FPS anomaly is
        // expected first.
        engine.setExternalStatus(fps = 10.0, touchOk = false, audioOk = false, displayOk = false)
        engine.start("SN", "M", 1, rec)
        idleUntil { rec.anomalies.isNotEmpty() }
        // Stopped before the assertions so that no later sample adds anomalies.
        engine.stop()
        assertEquals("FPS" to "帧率过低", rec.anomalies[0].kind to rec.anomalies[0].message)

        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 100; availMem = 1 })
        val rec2 = Recorder()
        engine.start("SN", "M", 1, rec2)
        idleUntil { rec2.anomalies.isNotEmpty() }
        engine.stop()
        assertEquals("RAM", rec2.anomalies[0].kind)
        // Only running was reported, so stop() sends no finished state.
        assertEquals(listOf("running"), rec2.states)
    }

    @Test
    fun aFinishedRunGetsItsConclusionAndReportsOnTheMainThread() {
        val rec = Recorder()
        val engine = BurnInEngine(app)
        // A duration of 0 lets the run finish at once with no samples, as the stored summary
        // shows.
        engine.start("SN", "M", 0, rec)
        idleUntil { "finished" in rec.states }
        // The finished callback must arrive on the main thread.
        assertTrue(rec.finishedOnMain)
        assertFalse(engine.isRunning())
        val c = LocalDb.get(app).readableDatabase.rawQuery(
            "SELECT status, summary, ai_verdict FROM burnin_runs ORDER BY id DESC LIMIT 1", null)
        c.moveToFirst()
        assertEquals("done", c.getString(0))
        // The summary joins the hours and the sample, anomaly and crash counts with the verdict,
        // severity and confidence, 0.95 written as 95%.
        assertEquals("老化 0h 完成，采样 0 点，异常 0 条，Crash 0 次；AI 判定：未发现明确故障，全部测试项通过（通过，置信度 95%）", c.getString(1))
        assertEquals("未发现明确故障，全部测试项通过", c.getString(2))
        c.close()
    }

    @Test
    fun aCrashInARunIsCountedAndHandedOnAndTheHandlerIsRestoredAtStop() {
        val handled = mutableListOf<Throwable>()
        // Installed before start so that the engine's handler wraps it; handled records what the
        // engine passes on.
        val previous = Thread.UncaughtExceptionHandler { _, e -> handled += e }
        val original = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(previous)
        try {
            val engine = BurnInEngine(app)
            engine.start("SN", "M", 1, Recorder())
            val boom = IllegalStateException("boom")
            // Invokes the engine's installed handler directly, without crashing a thread.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
            engine.stop()
            assertEquals(listOf<Throwable>(boom), handled)
            assertEquals(1, engine.getCrashCountNow())
            // stop() must restore exactly the handler that was in place at start.
            assertSame(previous, Thread.getDefaultUncaughtExceptionHandler())
        } finally {
            // Restores the process-wide handler in every case, because it outlives this test.
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }

    @Test
    fun everySampleOfASeventyTwoHourRunIsReadBack() {
        val db = LocalDb.get(app)
        db.writableDatabase.beginTransaction()
        // 72 × 120 = 8640 rows, inserted inside one transaction.
        repeat(72 * 120) { db.insertSample(sample(it).copy(runId = 72)) }
        db.writableDatabase.setTransactionSuccessful()
        db.writableDatabase.endTransaction()
        // querySamples must return every row, with no cap on the count.
        assertEquals(8640, db.querySamples(72).size)
    }

    @Test
    fun statsCountAnEmptyAndAFilledTable() {
        val db = LocalDb.get(app)
        db.deleteAllTestRecords()
        assertEquals(LocalDb.Stats(0, 0, 0, 0), db.stats())
        for ((result, at) in listOf("PASS" to 10L, "PASS" to 30L, "FAIL" to 20L, "MANUAL" to 5L)) {
            db.insertTestRecord(TestRecord(sn = "S", model = "M", sessionId = "s", item = "i", result = result,
                actualValue = "", referenceValue = "", durationMs = 0, detail = "", aiDiagnosis = "", severity = "",
                confidence = 0.0, suggestion = "", offline = true, networkType = "offline", createdAt = at))
        }
        // Stats(4, 2, 1, 30) means four rows, two PASS, one FAIL and 30, the largest createdAt;
        // the MANUAL row counts only toward the total.
        assertEquals(LocalDb.Stats(4, 2, 1, 30), db.stats())
    }
}
