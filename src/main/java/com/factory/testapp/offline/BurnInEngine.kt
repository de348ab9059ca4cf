/*
 * Runs a timed burn-in loop on an IO coroutine that samples hardware every thirty seconds. It
 * checks each sample against fixed thresholds and writes samples and anomalies to the local
 * database. Frame rate and touch, audio and display health are pushed in through setExternalStatus
 * and read at the next sample. While a run is active, a process-wide crash handler logs crashes as
 * anomalies. A run ends when its time runs out, which stores a diagnosed conclusion, or through
 * stop(); both paths pass through endRun, which puts the earlier crash handler back once.
 */
package com.factory.testapp.offline

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.factory.testapp.data.HardwareInfo
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * BurnInEngine —— 离线老化引擎
 *
 *  - 默认 1 小时（1h / 24h / 48h / 72h 可选）
 *  - 每 30s 采集一次：温度 / CPU / RAM / FPS / 电量 / 存储 / 触摸 / 音频 / 显示
 *  - 异常（温度、CPU、RAM 超限，帧率过低，触摸 / 音频 / 显示心跳异常，Crash）写入本地库，
 *    整次跑结束调用 OfflineAiDiagnosis.diagnose 生成结论并结束本次记录
 *  - 1h 默认 30s 间隔 → 120 个采样点
 */
class BurnInEngine(private val context: Context) {

    companion object {
        /**
         * The loop waits this long after each sample, so the real spacing also includes the time
         * spent collecting.
         */
        const val DEFAULT_SAMPLE_MS = 30_000L
        const val DEFAULT_DURATION_HOURS = 1
        /**
         * Offered choices only; start accepts any hours value.
         */
        val DURATIONS_HOURS = listOf(1, 24, 48, 72)

        // 异常阈值
        const val THRESHOLD_TEMP_MAX_C = 75.0
        /**
         * Limits are strict, so a reading exactly at the limit, such as 90.0% CPU, is not an
         * anomaly; FPS alone is a lower bound.
         */
        const val THRESHOLD_CPU_MAX_PCT = 90.0
        const val THRESHOLD_RAM_MAX_PCT = 95.0
        const val THRESHOLD_FPS_MIN = 20.0
    }

    /**
     * The run loop posts every callback to the main looper, so implementations run on the main
     * thread.
     */
    interface Listener {
        fun onSample(s: BurnInSample)
        fun onAnomaly(a: BurnInAnomaly)
        fun onState(state: String, runId: Long)
    }

    private val db = LocalDb.get(context)
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Gates both the sampling loop and endRun; false means no run and no swapped crash handler.
     */
    private val running = AtomicBoolean(false)
    private var job: Job? = null
    /**
     * Set by start from the inserted row; sampling, detection and the crash handler tag their
     * records with it.
     */
    private var runId: Long = 0L
    private var previousHandler: Thread.UncaughtExceptionHandler? = null
    private val crashCount = AtomicInteger(0)
    /**
     * With these defaults, the FPS and health checks pass until setExternalStatus is first called.
     */
    private val _fps = AtomicReference(60.0)
    private val _touchOk = AtomicReference(true)
    private val _audioOk = AtomicReference(true)
    private val _displayOk = AtomicReference(true)

    /** 外部喂入硬件采集拿不到的指标 */
    fun setExternalStatus(fps: Double, touchOk: Boolean, audioOk: Boolean, displayOk: Boolean) {
        _fps.set(fps)
        _touchOk.set(touchOk)
        _audioOk.set(audioOk)
        _displayOk.set(displayOk)
    }

    fun isRunning(): Boolean = running.get()

    /**
     * 启动老化跑测，hours 为时长（小时），listener 接收采样/异常/状态
     */
    fun start(sn: String, model: String, hours: Int, listener: Listener) {
        // A start while a run is active is ignored, and the first run keeps its listener and
        // runId.
        if (running.get()) return
        running.set(true)
        crashCount.set(0)
        registerCrashHandler()

        runId = db.insertBurnInRun(0L, sn, model, hours)
        listener.onState("running", runId)

        job = scope.launch {
            val started = System.currentTimeMillis()
            // The Long literal widens the product, so large hour counts cannot overflow Int; 1h
            // gives 3,600,000 ms.
            val totalMs = hours * 3_600_000L

            // Conditions are checked only between samples, so with 30s spacing a 1h run takes
            // about 120 samples.
            while (isActive && running.get() && (System.currentTimeMillis() - started) < totalMs) {
                val s = collectSample()
                val a = detectAnomaly(s)
                // The stored copy carries the anomaly flag, while the listener receives s as
                // collected.
                db.insertSample(s.copy(anomaly = a != null))
                if (a != null) {
                    db.insertAnomaly(a)
                    // The anomaly callback is posted before its sample's callback.
                    Handler(Looper.getMainLooper()).post { listener.onAnomaly(a) }
                }
                Handler(Looper.getMainLooper()).post { listener.onSample(s) }
                delay(DEFAULT_SAMPLE_MS)
            }
            finishRun(sn, model, hours, listener)
        }
    }

    /**
     * Clears running and restores the crash handler before cancelling; stop itself writes no
     * conclusion and sends no finished state.
     */
    fun stop() {
        endRun()
        job?.cancel()
        job = null
    }

    /** 采一个老化样本 */
    private suspend fun collectSample(): BurnInSample {
        // A missing temperature becomes 0.0, which can never cross the 75℃ limit.
        val hw = HardwareInfo.collect(context)
        return BurnInSample(
            runId = runId,
            ts = System.currentTimeMillis(),
            tempC = hw.temperature ?: 0.0,
            cpuPct = hw.cpuUsage,
            ramPct = hw.memoryUsage,
            fps = _fps.get(),
            batteryPct = hw.batteryLevel,
            storageFreeGb = hw.storageFreeGb.toDouble(),
            touchOk = _touchOk.get(),
            audioOk = _audioOk.get(),
            displayOk = _displayOk.get(),
            false
        )
    }

    /** 异常检测：单点超阈值即算异常 */
    private fun detectAnomaly(s: BurnInSample): BurnInAnomaly? {
        // The first matching check wins, so each sample yields at most one anomaly: 80℃ with 95%
        // CPU is logged only as TEMP.
        return when {
            s.tempC > THRESHOLD_TEMP_MAX_C ->
                BurnInAnomaly(runId, s.ts, "TEMP", "温度超限", "%.1f℃".format(s.tempC), "严重")
            s.cpuPct > THRESHOLD_CPU_MAX_PCT ->
                BurnInAnomaly(runId, s.ts, "CPU", "CPU 占用超限", "%.1f%%".format(s.cpuPct), "一般")
            s.ramPct > THRESHOLD_RAM_MAX_PCT ->
                BurnInAnomaly(runId, s.ts, "RAM", "内存占用超限", "%.1f%%".format(s.ramPct), "严重")
            s.fps < THRESHOLD_FPS_MIN ->
                BurnInAnomaly(runId, s.ts, "FPS", "帧率过低", "%.1f".format(s.fps), "一般")
            !s.touchOk ->
                BurnInAnomaly(runId, s.ts, "TOUCH", "触摸心跳异常", "touch=NG", "严重")
            !s.audioOk ->
                BurnInAnomaly(runId, s.ts, "AUDIO", "音频心跳异常", "audio=NG", "严重")
            !s.displayOk ->
                BurnInAnomaly(runId, s.ts, "DISPLAY", "显示心跳异常", "display=NG", "致命")
            else -> null
        }
    }

    private fun finishRun(sn: String, model: String, hours: Int, listener: Listener) {
        // 跑完后做离线 AI 诊断
        val samples = db.querySamples(runId)
        val anomalies = db.queryAnomalies(runId)
        // Results are empty here, so the verdict rests only on the stored samples and the crash
        // count.
        val verdict = OfflineAiDiagnosis.diagnose(
            results = emptyList(),
            samples = samples,
            crashCount = crashCount.get()
        )
        val conclusion = buildString {
            append("老化 ${hours}h 完成，采样 ${samples.size} 点，异常 ${anomalies.size} 条，Crash ${crashCount.get()} 次；")
            // Confidence is shown as a whole percent, e.g. 0.874 prints as 87.
            append("AI 判定：${verdict.rootCause}（${verdict.severity}，置信度 ${"%.0f".format(verdict.confidence * 100)}%）")
        }
        // The run row is closed with its conclusion before running is cleared.
        db.finishBurnInRun(runId, conclusion, verdict.rootCause)
        endRun()
        // Posted to the main thread like onSample and onAnomaly, since this runs on the IO thread.
        Handler(Looper.getMainLooper()).post { listener.onState("finished", runId) }
    }

    /** Marks the run stopped and, the first time only, gives back the crash handler it replaced. */
    private fun endRun() {
        // Both stop and finishRun reach this, and getAndSet keeps a second call from reinstalling
        // the handler.
        if (running.getAndSet(false)) Thread.setDefaultUncaughtExceptionHandler(previousHandler)
    }

    /** 注册 Crash 处理器，崩溃时记录为异常 */
    private fun registerCrashHandler() {
        // Replaces the process-wide handler until the run ends. It runs on the crashing thread,
        // writes to the database from there, then hands the crash on to the previous handler.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            crashCount.incrementAndGet()
            val a = BurnInAnomaly(
                runId = runId,
                ts = System.currentTimeMillis(),
                kind = "CRASH",
                message = "线程 ${t.name} 崩溃: ${e.javaClass.simpleName}: ${e.message ?: ""}",
                value = e.message ?: "",
                severity = "严重"
            )
            db.insertAnomaly(a)
            // With no earlier handler, handling ends after the crash is logged.
            previousHandler?.uncaughtException(t, e)
        }
    }

    /**
     * Reset to zero by each start and readable from any thread.
     */
    fun getCrashCountNow(): Int = crashCount.get()
}
