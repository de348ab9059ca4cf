/*
 * Drives an offline factory test screen with three flows that share one serial-number field: a
 * functional test, a burn-in run, and local record export and sync. The functional test runs its
 * steps one after another in a lifecycle coroutine and stores each step as a local record. After
 * the last step it shows a combined diagnosis of the summarised steps. Burn-in is started and
 * stopped from one button, and BurnInEngine listener callbacks write live text into the aging
 * views. The records panel is read from LocalDb, and the tone player state lives in audioTrack
 * until a dialog closes or the activity is destroyed.
 */
package com.factory.testapp.ui.offline

import android.app.AlertDialog
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Bundle
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.factory.testapp.R
import com.factory.testapp.data.HardwareInfo
import com.factory.testapp.data.SnStore
import com.factory.testapp.offline.BurnInAnomaly
import com.factory.testapp.offline.BurnInEngine
import com.factory.testapp.offline.BurnInSample
import com.factory.testapp.offline.LocalDb
import com.factory.testapp.offline.NetworkMonitor
import com.factory.testapp.offline.OfflineAiDiagnosis
import com.factory.testapp.offline.OfflineFunctionalTests
import com.factory.testapp.offline.StepResult
import com.factory.testapp.offline.SyncService
import com.factory.testapp.offline.TestRecord
import com.factory.testapp.offline.TouchGridTestView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 离线主界面 —— 按钮式操作：
 *  1) 功能测试：网络 / 显示 / 触摸网格 / 扬声器确认 / 麦克风 / 存储 / 摄像头 / 传感器 / CPU-RAM / 系统状态
 *  2) 老化测试：1/24/48/72h，实时采样与异常提示
 *  3) 本地记录 + CSV 导出 + 手动同步
 */
class OfflineMainActivity : AppCompatActivity() {

    /**
     * These are lateinit, so they are only usable after onCreate has assigned them, which happens
     * before any button listener is attached.
     */
    private lateinit var db: LocalDb
    private lateinit var engine: OfflineFunctionalTests
    private lateinit var burnIn: BurnInEngine

    // views
    private lateinit var tvNetStatus: TextView
    private lateinit var etSn: EditText
    private lateinit var btnStartFunc: Button
    private lateinit var tvFuncProgress: TextView
    private lateinit var tvFuncResult: TextView
    private lateinit var tvAgingLive: TextView
    private lateinit var tvAgingAnomaly: TextView
    private lateinit var tvRecords: TextView

    /**
     * Passed to BurnInEngine.start only when a run begins; selectAgingHours changes it without
     * touching a run already in progress.
     */
    private var agingHours = BurnInEngine.DEFAULT_DURATION_HOURS
    private var agingStarted = false

    /**
     * The tone player currently in use, or null when none is playing; playTone and stopTone are
     * the only writers.
     */
    private var audioTrack: AudioTrack? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offline_main)
        db = LocalDb.get(this)
        engine = OfflineFunctionalTests(this)
        burnIn = BurnInEngine(this)
        // Views must be bound before the refresh and load calls below, because those write into
        // them; NetworkMonitor.init runs before refreshNetStatus so the badge reads initialised
        // state.
        bindViews()
        NetworkMonitor.init(this)
        refreshNetStatus()
        loadSn()
        refreshRecords()

        // Every flow starts from a click; nothing runs automatically besides the serial load and
        // the two refreshes above.
        btnStartFunc.setOnClickListener { runFunctionalTest() }
        findViewById<Button>(R.id.btnStartAging).setOnClickListener { toggleAging() }
        findViewById<Button>(R.id.btnAging1h).setOnClickListener { selectAgingHours(1) }
        findViewById<Button>(R.id.btnAging24h).setOnClickListener { selectAgingHours(24) }
        findViewById<Button>(R.id.btnAging48h).setOnClickListener { selectAgingHours(48) }
        findViewById<Button>(R.id.btnAging72h).setOnClickListener { selectAgingHours(72) }
        findViewById<Button>(R.id.btnExport).setOnClickListener { exportCsv() }
        findViewById<Button>(R.id.btnSync).setOnClickListener { syncNow() }
        findViewById<Button>(R.id.btnBackHome).setOnClickListener { finish() }
    }

    private fun bindViews() {
        tvNetStatus = findViewById(R.id.tvNetStatus)
        etSn = findViewById(R.id.etSn)
        btnStartFunc = findViewById(R.id.btnStartFunc)
        tvFuncProgress = findViewById(R.id.tvFuncProgress)
        tvFuncResult = findViewById(R.id.tvFuncResult)
        tvAgingLive = findViewById(R.id.tvAgingLive)
        tvAgingAnomaly = findViewById(R.id.tvAgingAnomaly)
        tvRecords = findViewById(R.id.tvRecords)
    }

    /**
     * The badge is a snapshot: it is updated only here, in onCreate and before each sync, not on
     * network changes.
     */
    private fun refreshNetStatus() {
        val online = NetworkMonitor.isOnline
        tvNetStatus.text = if (online) "● 在线（${NetworkMonitor.lastNetworkType}）" else "● 离线"
        tvNetStatus.setBackgroundResource(if (online) R.drawable.bg_net_badge else R.drawable.bg_btn_primary)
    }

    /**
     * A non-blank cached serial is shown with the cursor at its end. Otherwise the hardware serial
     * is used, or a generated one, which is saved. Example: model "Pixel 7" at millis
     * 1700000123456 gives "OFFLINE-Pixel-7-23456". The suffix is not zero-padded, so a remainder
     * of 3456 stays four digits.
     */
    private fun loadSn() {
        lifecycleScope.launch {
            val cached = SnStore.get(this@OfflineMainActivity)
            if (cached.isNullOrBlank()) {
                val hw = HardwareInfo.collect(this@OfflineMainActivity)
                val sn = hw.serial ?: "OFFLINE-${hw.model.replace(" ", "-")}-${System.currentTimeMillis() % 100000}"
                etSn.setText(sn)
                SnStore.save(this@OfflineMainActivity, sn)
            } else {
                etSn.setText(cached)
                etSn.setSelection(cached.length)
            }
        }
    }

    /**
     * A non-blank trimmed field is written back to the cache asynchronously and returned at once.
     * A blank field gets a generated fallback that ignores hw.serial and is only placed in the
     * field, not saved.
     */
    private fun currentSn(): String {
        val raw = etSn.text.toString().trim()
        if (raw.isNotBlank()) {
            lifecycleScope.launch { SnStore.save(this@OfflineMainActivity, raw) }   // 回写缓存
            return raw
        }
        val hw = HardwareInfo.collect(this)
        val fallback = "OFFLINE-${hw.model.replace(" ", "-")}-${System.currentTimeMillis() % 100000}"
        etSn.setText(fallback)
        return fallback
    }

    // ===================== 功能测试 =====================
    private fun runFunctionalTest() {
        val sn = currentSn()
        val hw = HardwareInfo.collect(this)
        // One sessionId ties together every record written during this run, network step included.
        val sessionId = "offline-${sn}-${System.currentTimeMillis()}"
        tvFuncProgress.text = "正在执行…"
        tvFuncResult.text = ""
        // Disabled so a second click cannot start an overlapping run; it is re-enabled only when
        // the coroutine reaches its end.
        btnStartFunc.isEnabled = false
        lifecycleScope.launch {
            // 1. 网络（只落库，不计入汇总）
            val r1 = engine.testNetworkOffline(); persist(sn, hw.model, sessionId, r1, r1.result)

            val results = mutableListOf<StepResult>()

            // 2. 显示
            val r2 = engine.testDisplay(); results += r2; persist(sn, hw.model, sessionId, r2, r2.result)
            tvFuncProgress.text = "① 显示：${r2.actualValue}"

            // 3. 触摸网格（弹窗内执行）
            tvFuncProgress.text = "② 触摸网格：请按高亮点依次点击"
            // Suspends until the grid dialog completes or is cancelled, so later steps wait for
            // the operator.
            val r3 = runTouchGrid()   // 返回 StepResult
            results += r3; persist(sn, hw.model, sessionId, r3, r3.result)

            // 4. 扬声器（播放测试音 + 用户确认）
            tvFuncProgress.text = "③ 扬声器：播放参考音，请确认"
            val r4 = runSpeakerConfirm()
            results += r4; persist(sn, hw.model, sessionId, r4, r4.result)

            // 5. 麦克风
            tvFuncProgress.text = "④ 麦克风：采集 3 秒"
            val r5 = engine.testMic(); results += r5; persist(sn, hw.model, sessionId, r5, r5.result)

            // 6. 存储（64MB 写/读测速）
            tvFuncProgress.text = "⑤ 存储：64MB 读写测速"
            val r6 = engine.testStorage(); results += r6; persist(sn, hw.model, sessionId, r6, r6.result)

            // 7. 摄像头（检测列表 + 打开成功判断，不预览）
            tvFuncProgress.text = "⑥ 摄像头：检测摄像头列表与可打开性"
            // The camera step runs inside this activity rather than the engine, because it needs
            // the suspending open check below.
            val r7 = checkCamera(); results += r7; persist(sn, hw.model, sessionId, r7, r7.result)

            // 8. 传感器（枚举 + 必备项）
            tvFuncProgress.text = "⑦ 传感器：枚举与必备项检测"
            val r8 = engine.testSensors(); results += r8; persist(sn, hw.model, sessionId, r8, r8.result)

            // 9. CPU/RAM
            tvFuncProgress.text = "⑧ CPU/RAM：实时采集"
            val r9 = engine.testCpuRam(); results += r9; persist(sn, hw.model, sessionId, r9, r9.result)

            // 10. 系统状态
            tvFuncProgress.text = "⑨ 系统状态"
            val r10 = engine.testSystemState(); results += r10; persist(sn, hw.model, sessionId, r10, r10.result)

            // AI 诊断
            val verdict = engine.diagnose(results)
            // Only the exact strings PASS, FAIL and MANUAL are counted, so any other result value
            // appears in none of the three totals.
            val pass = results.count { it.result == "PASS" }
            val fail = results.count { it.result == "FAIL" }
            val manual = results.count { it.result == "MANUAL" }
            tvFuncProgress.text = "功能测试完成：PASS $pass / FAIL $fail / 人工 $manual"
            tvFuncResult.text = buildString {
                append("AI 诊断：${verdict.rootCause}\n")
                // Confidence is multiplied by 100 and rounded with no decimals, so 0.856 is shown
                // as 86%.
                append("严重等级：${verdict.severity}（置信度 ${"%.0f".format(verdict.confidence * 100)}%）\n")
                append("建议：${verdict.suggestion}\n")
                append("命中证据：${verdict.evidence.joinToString("；")}")
            }
            // Red when any step failed, otherwise green, including when some steps need manual
            // checking.
            tvFuncResult.setTextColor(if (fail > 0) 0xFFF87171.toInt() else 0xFF86EFAC.toInt())
            btnStartFunc.isEnabled = true
            // Refreshed here so the records just persisted show up in the panel.
            refreshRecords()
        }
    }

    /**
     * Shows a 5×5 touch grid in a dialog and suspends until it finishes. The view's completion
     * callback merges the grid, multi-touch and stress evaluations into one "触摸" result that is
     * PASS only when all three are PASS. Its actual, reference and detail texts are joined in that
     * order. The isActive checks let only the first of completion or cancellation resume the
     * coroutine.
     */
    private suspend fun runTouchGrid(): StepResult = suspendCancellableCoroutine { cont ->
        val dialog = AlertDialog.Builder(this)
            .setTitle("触摸网格测试（5×5）")
            .setNegativeButton("取消") { d, _ -> d.cancel() }
            .create()
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(8), dp(8), dp(8), dp(8))
        }
        val gridView = TouchGridTestView(this, 5, 5) { reports, maxMulti, ghost, jitter, duration ->
            val summary = engine.summarizeGrid(reports, resources.displayMetrics.density, duration)
            val multi = engine.evaluateMultiTouch(maxMulti, duration)
            val stress = engine.evaluateTouchStress(ghost, jitter, reports.size, duration)
            // dismiss does not fire the cancel listener, so a finished grid is not also reported
            // as a cancelled FAIL.
            dialog.dismiss()
            val combined = StepResult(
                item = "触摸",
                result = if (summary.result == "PASS" && multi.result == "PASS" && stress.result == "PASS") "PASS" else "FAIL",
                actualValue = "${summary.actualValue} | ${multi.actualValue} | ${stress.actualValue}",
                referenceValue = "${summary.referenceValue} | ${multi.referenceValue} | ${stress.referenceValue}",
                durationMs = duration,
                detail = "${summary.detail}；${multi.detail}；${stress.detail}"
            )
            if (cont.isActive) cont.resume(combined) { }
        }
        // The grid takes the full width and half the screen height in pixels, e.g. 1200 px for a
        // 2400 px tall display.
        gridView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            (resources.displayMetrics.heightPixels * 0.5).toInt())
        container.addView(gridView)
        dialog.setView(container)
        // The 取消 button, a back press or an outside touch cancels the dialog, which ends the step
        // as FAIL with zero duration.
        dialog.setOnCancelListener {
            if (cont.isActive) cont.resume(StepResult("触摸", "FAIL", "用户取消", "完成全部网格点", 0, "未完成触摸网格测试")) { }
        }
        dialog.show()
    }

    /**
     * The step finishes through one of the two buttons, or as FAIL when a back press or an outside
     * touch cancels the dialog; the tone starts once the dialog is shown.
     */
    private suspend fun runSpeakerConfirm(): StepResult = suspendCancellableCoroutine { cont ->
        val toneFile = engine.generateToneFile(440, 1.5)
        // Volume is read once before the dialog and only reported; the test never changes it.
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val cur = am.getStreamVolume(AudioManager.STREAM_MUSIC)

        // Both buttons resume with zero duration, and pressing either also dismisses the dialog,
        // which runs the dismiss listener.
        val dialog = AlertDialog.Builder(this)
            .setTitle("扬声器测试")
            .setMessage("正在播放 440Hz 参考音（音量 $cur/$max）\n请确认声音清晰、无破音、无杂音")
            .setPositiveButton("声音正常") { _, _ ->
                if (cont.isActive) cont.resume(
                    StepResult("扬声器", "PASS", "音量 $cur/$max", "清晰无破音", 0, "人工确认正常")
                ) { }
            }
            .setNegativeButton("有异常") { _, _ ->
                if (cont.isActive) cont.resume(
                    StepResult("扬声器", "FAIL", "音量 $cur/$max", "清晰无破音", 0, "人工确认异常：疑似功放/喇叭问题")
                ) { }
            }
            .create()
        // Playback begins only after the dialog is on screen, so the operator sees the prompt
        // while the tone plays.
        dialog.setOnShowListener {
            playTone(toneFile)
        }
        dialog.setOnCancelListener {
            if (cont.isActive) cont.resume(StepResult("扬声器", "FAIL", "用户取消", "清晰无破音", 0, "未完成扬声器确认")) { }
        }
        // Every way the dialog closes passes through dismiss, so the tone is stopped on confirm,
        // reject and cancel alike.
        dialog.setOnDismissListener { stopTone() }
        dialog.show()
    }

    /**
     * Stops any earlier track, then writes the whole file's bytes into a new AudioTrack as 44.1
     * kHz, 16-bit stereo PCM and plays it. The buffer is at least the file size, and never below
     * 88200 bytes, which is half a second at 4 bytes per frame. Any failure leaves no tone, but
     * the dialog still asks for a verdict.
     */
    private fun playTone(file: File) {
        stopTone()
        try {
            val bytes = file.readBytes()
            val track = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(AudioFormat.Builder()
                    .setSampleRate(44100).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
                .setBufferSizeInBytes(bytes.size.coerceAtLeast(88200))
                .build()
            track.write(bytes, 0, bytes.size)
            track.play()
            audioTrack = track
        } catch (e: Exception) { /* ignore */ }
    }

    /**
     * Safe to call repeatedly: it is a no-op when audioTrack is null, and it always ends with
     * null.
     */
    private fun stopTone() {
        try { audioTrack?.stop(); audioTrack?.release() } catch (_: Exception) {}
        audioTrack = null
    }

    /**
     * Opens each listed camera in turn, waiting for its open callback before trying the next. A
     * camera whose openCamera call throws is skipped without counting as openable. If listing the
     * cameras fails, the step is a FAIL that carries the exception message.
     */
    private suspend fun checkCamera(): StepResult {
        val t0 = System.currentTimeMillis()
        return try {
            val cm = getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val ids = cm.cameraIdList
            var openable = 0
            for (id in ids) {
                try {
                    // openable counts cameras whose asynchronous open reaches onOpened, which closes
                    // the device at once; onDisconnected or onError first counts as not openable.
                    val opened = suspendCancellableCoroutine { c ->
                        cm.openCamera(id, object : CameraDevice.StateCallback() {
                            fun done(camera: CameraDevice, ok: Boolean) {
                                camera.close()
                                if (c.isActive) c.resume(ok) { }
                            }
                            override fun onOpened(camera: CameraDevice) = done(camera, true)
                            override fun onDisconnected(camera: CameraDevice) = done(camera, false)
                            override fun onError(camera: CameraDevice, error: Int) = done(camera, false)
                        }, null)
                    }
                    // opened is true only through onOpened, since the other two callbacks pass
                    // false.
                    if (opened) openable++
                } catch (_: Exception) {}
            }
            // Every listed camera must open and the list must be non-empty. Example: 2 cameras
            // with 1 openable gives FAIL, and an empty list gives FAIL with 0 openable.
            val pass = openable >= ids.size && ids.isNotEmpty()
            // Cameras whose characteristics cannot be read are left out of the facing list; any
            // facing other than front, including an external lens, is labelled 后.
            StepResult(
                item = "摄像头",
                result = if (pass) "PASS" else "FAIL",
                actualValue = "摄像头 ${ids.size} 个（${ids.mapNotNull { id -> try { cm.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) } catch (_: Exception) { null } }.map { lf -> if (lf == CameraCharacteristics.LENS_FACING_FRONT) "前" else "后" }.joinToString(",")}）可打开 $openable",
                referenceValue = "≥1 个可打开出流",
                durationMs = System.currentTimeMillis() - t0,
                detail = if (pass) "Camera 枚举与打开正常" else "摄像头无法打开，疑似模组/排线/驱动问题"
            )
        } catch (e: Exception) {
            StepResult("摄像头", "FAIL", e.message ?: "异常", "≥1 个可打开出流",
                System.currentTimeMillis() - t0, e.toString())
        }
    }

    /**
     * Each record carries a diagnosis of only its own step, separate from the combined verdict
     * shown on screen. The offline flag and network type are read at insert time, so records
     * within one session can differ.
     */
    private fun persist(sn: String, model: String, sid: String, r: StepResult, result: String?) {
        val v = OfflineAiDiagnosis.diagnose(listOf(r))
        db.insertTestRecord(TestRecord(
            sn = sn, model = model, sessionId = sid, item = r.item, result = r.result,
            actualValue = r.actualValue, referenceValue = r.referenceValue,
            durationMs = r.durationMs, detail = r.detail,
            aiDiagnosis = v.rootCause, severity = v.severity, confidence = v.confidence, suggestion = v.suggestion,
            offline = !NetworkMonitor.isOnline,
            networkType = NetworkMonitor.lastNetworkType,
            createdAt = System.currentTimeMillis()
        ))
    }

    // ===================== 老化测试 =====================
    private fun selectAgingHours(h: Int) {
        // Only the label and the stored hours change; a running burn-in keeps its original
        // duration.
        agingHours = h
        findViewById<Button>(R.id.btnStartAging).text = "启动老化（${h}h）"
    }

    /**
     * A running burn-in is stopped, and its anomaly text is cleared. Otherwise a new run starts
     * with the current serial, model and selected hours. Anomaly lines accumulate across runs
     * until a manual stop clears them. onState reacts only to "running" and "finished" and ignores
     * any other state.
     */
    private fun toggleAging() {
        if (burnIn.isRunning()) {
            burnIn.stop()
            tvAgingLive.text = "老化已手动停止"
            tvAgingAnomaly.text = ""
            findViewById<Button>(R.id.btnStartAging).text = "启动老化（${agingHours}h）"
            return
        }
        val sn = currentSn()
        val hw = HardwareInfo.collect(this)
        burnIn.start(sn, hw.model, agingHours, object : BurnInEngine.Listener {
            override fun onSample(s: BurnInSample) {
                // Readings are shown to one decimal place, except battery, which is shown with
                // none.
                tvAgingLive.text = "采样中：温度 ${"%.1f".format(s.tempC)}℃ / CPU ${"%.1f".format(s.cpuPct)}% / RAM ${"%.1f".format(s.ramPct)}% / FPS ${"%.1f".format(s.fps)} / 电池 ${"%.0f".format(s.batteryPct)}% / 存储剩余 ${"%.1f".format(s.storageFreeGb)}GB"
            }
            override fun onAnomaly(a: BurnInAnomaly) {
                tvAgingAnomaly.append("【${a.severity}】${a.kind}: ${a.message}（${a.value}）\n")
            }
            override fun onState(state: String, runId: Long) {
                when (state) {
                    "running" -> { agingStarted = true; tvAgingLive.text = "老化运行中（${agingHours}h）…"
                        findViewById<Button>(R.id.btnStartAging).text = "停止老化" }
                    "finished" -> { tvAgingLive.text = "老化完成，AI 判定已写入本地记录"
                        findViewById<Button>(R.id.btnStartAging).text = "启动老化（${agingHours}h）" }
                }
            }
        })
    }

    // ===================== 记录 / 导出 / 同步 =====================
    private fun refreshRecords() {
        // Totals come from stats over all stored records. The list shows at most five entries from
        // queryTestRecords(null, 5), with each actual value cut to 40 characters and the trailing
        // newline trimmed.
        val stats = db.stats()
        val recent = db.queryTestRecords(null, 5)
        val sb = StringBuilder("本地记录：共 ${stats.totalRecords} 条 / PASS ${stats.passCount} / FAIL ${stats.failCount}\n")
        recent.take(5).forEach {
            sb.append("  ${formatTime(it.createdAt)} ${it.item} ${it.result} ${it.actualValue.take(40)}\n")
        }
        tvRecords.text = sb.toString().trim()
    }

    private fun exportCsv() {
        lifecycleScope.launch {
            // A blank field is passed as null rather than replaced with a fallback, and the field
            // itself is left unchanged.
            val sn = etSn.text.toString().trim().ifBlank { null }
            val f = SyncService.exportCsv(this@OfflineMainActivity, sn)
            tvFuncResult.text = "CSV 已导出：${f.absolutePath}"
        }
    }

    private fun syncNow() {
        lifecycleScope.launch {
            // The badge is refreshed before syncing so it shows the state the sync starts from.
            refreshNetStatus()
            val r = SyncService.syncToBackend(this@OfflineMainActivity)
            tvFuncResult.text = r.message
            // The record list is refreshed only when at least one record was pushed.
            if (r.pushed > 0) refreshRecords()
        }
    }

    /**
     * Converts dp to pixels and truncates, e.g. 8 dp at density 2.625 gives 21 px.
     */
    private fun dp(v: Int): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    /**
     * A new formatter is built on each call; the pattern has no year.
     */
    private fun formatTime(ts: Long): String =
        SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(ts))

    /**
     * Stops burn-in sampling and releases any tone player before the activity is torn down.
     */
    override fun onDestroy() {
        burnIn.stop()
        stopTone()
        super.onDestroy()
    }
}
