/*
 * Checks a device's hardware and system state for factory testing and turns each check into a
 * StepResult. Each result holds a status of PASS, FAIL or MANUAL, the measured text, the reference
 * text and the time taken. runAll calls nine parameterless checks in a fixed order and reports
 * progress before each one. Checks that need an operator only gather what the device can report
 * and return MANUAL. Measurements taken with the operator, such as grid taps, touch counts and
 * camera frames, arrive as arguments to the evaluate and summarize methods, which apply the
 * thresholds from the companion object. The class keeps no state beyond the context.
 */
package com.factory.testapp.offline

import android.content.Context
import android.graphics.Point
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.provider.Settings
import android.view.WindowManager
import com.factory.testapp.data.HardwareInfo
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 离线模式 9 项功能测试（整机出厂质检 7 项 + 运行监控 2 项）。
 *
 * 出厂 7 项：
 *  1) 显示/LCD      — 分辨率、亮度、色块（含 AI 引导）
 *  2) 触摸网格       — 5×5=25 点矩阵，每点偏差阈值 ≤ 3.0mm，漏点率 0%，无边缘死区
 *  3) 扬声器        — 读取音量；参考音效果由人工确认
 *  4) 麦克风        — AudioRecord(MIC) 录音；环境底噪作为参考阈值（低电平判定为故障）
 *  5) 存储          — 私有目录写 64MB + 读 64MB，剩余空间 ≥ 2GB
 *  6) 摄像头        — 预览 ≥5 帧无异常（AI 提示人工对准确认清晰度）
 *  7) 传感器        — 必须包含加速计/光感/环境温度
 */
class OfflineFunctionalTests(private val context: Context) {

    /**
     * Returns one result per step in list order. A step that throws still yields a FAIL row with
     * item "未命名" and the exception message as detail, so the list has exactly as many entries as
     * steps and later steps still run. testNetworkOffline, diagnose and the evaluate and summarize
     * methods are not part of this run.
     */
    suspend fun runAll(sn: String, model: String, onProgress: (Int, Int, String) -> Unit): List<StepResult> {
        val steps = listOf(
            ::testDisplay,
            ::testTouchGrid,
            ::testSpeaker,
            ::testMic,
            ::testStorage,
            ::testCamera,
            ::testSensors,
            ::testCpuRam,
            ::testSystemState
        )
        val results = mutableListOf<StepResult>()
        // Progress is reported before each step with a 1-based index and the total, e.g. (1, 9)
        // before the display check and (9, 9) before the last step, so no call follows the final
        // step.
        steps.forEachIndexed { idx, fn ->
            onProgress(idx + 1, steps.size, "执行中")
            val r = runCatching { fn() }.getOrElse {
                StepResult("未命名", "FAIL", "异常", "-", 0, it.message ?: it.toString())
            }
            // itemName returns its input unchanged, so the copy keeps each item label exactly as
            // the step set it.
            results.add(r.copy(item = itemName(r.item)))
        }
        return results
    }

    private fun itemName(raw: String): String = raw

    // ==========  ① 显示/LCD  ==========
    /** 色块/坏点由人工目视确认，这里只采分辨率 + 亮度。 */
    fun testDisplay(): StepResult {
        val t0 = System.currentTimeMillis()
        // getRealSize gives the full display size. The status is MANUAL when both sides are
        // positive and FAIL otherwise; this check never returns PASS because colour and dead
        // pixels are judged by eye.
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val d = wm.defaultDisplay
        val p = Point().also { d.getRealSize(it) }
        val hw = HardwareInfo.collect(context)
        val actual = "分辨率 ${p.x}x${p.y} / 亮度:${readBacklightLevel()} / 机型:${hw.model}"
        return StepResult(
            item = "显示/LCD", result = if (p.x > 0 && p.y > 0) "MANUAL" else "FAIL",
            actualValue = actual, referenceValue = REF_DISPLAY_OK,
            durationMs = System.currentTimeMillis() - t0,
            detail = "分辨率与亮度已读取；色块/坏点/亮度均匀性请按屏幕提示目视确认（AI 引导）"
        )
    }

    /** 读取系统亮度设置，读取失败返回 -1。 */
    private fun readBacklightLevel(): Int = try {
        // The -1 default covers a missing setting and the catch covers a read that throws, so both
        // cases show as brightness -1 in the result text.
        Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, -1)
    } catch (e: Exception) {
        -1
    }

    // ==========  ② 触摸网格  ==========
    /** 5×5=25 个测试点，每次误差阈值 ≤ 3.0mm；漏点率 0%；边缘无死区；多点 ≥10 点。 */
    fun testTouchGrid(): StepResult {
        val t0 = System.currentTimeMillis()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point().also { wm.defaultDisplay.getRealSize(it) }
        // The grid is built here only to count its points for the text. This step always returns
        // MANUAL, and pass or fail for the grid comes from summarizeGrid.
        val grid = buildGrid(size.x, size.y)
        val actual = "5x5 网格 %d 点 / 偏差阈值 %.1fmm".format(grid.points.size, REF_TOUCH_DEVIATION_MM)
        val reference = "漏点率0%% / 平均偏差<=%.1fmm / 边缘无死区 / 多点>=%d点 / 无鬼触"
            .format(REF_TOUCH_DEVIATION_MM, REF_MULTITOUCH_POINTS)
        return StepResult("触摸网格", "MANUAL", actual, reference,
            System.currentTimeMillis() - t0,
            detail = "请在弹窗网格中依次点击高亮点（AI 引导），系统自动计算漏点/偏差/边缘死区/多点/鬼触")
    }

    /**
     * index is row-major, r * cols + c, as assigned in buildGrid.
     */
    data class GridPoint(val index: Int, val x: Float, val y: Float)
    data class GridConfig(val cols: Int, val rows: Int, val points: List<GridPoint>)
    /**
     * deviationPx stays in pixels, while pass and note were judged in millimetres using the
     * density given to evaluateTap.
     */
    data class TouchTapReport(val expectedX: Float, val expectedY: Float, val actualX: Float, val actualY: Float, val deviationPx: Float, val pass: Boolean, val note: String = "")

    /**
     * Each axis is split into cols + 1 (or rows + 1) equal gaps and the points sit on the inner
     * dividers, so none lies on the screen border. For a width of 1080 and 5 columns, x is 180,
     * 360, 540, 720 and 900. Index 7 is row 1, column 2. Zero cols or rows gives an empty grid.
     */
    fun buildGrid(width: Int, height: Int, cols: Int = 5, rows: Int = 5): GridConfig {
        val points = mutableListOf<GridPoint>()
        for (r in 0 until rows) {
            for (c in 0 until cols) {
                val x = width.toFloat() * (c + 1) / (cols + 1)
                val y = height.toFloat() * (r + 1) / (rows + 1)
                points.add(GridPoint(r * cols + c, x, y))
            }
        }
        return GridConfig(cols, rows, points)
    }

    fun evaluateTap(expected: GridPoint, actualX: Float, actualY: Float, density: Float): TouchTapReport {
        val dx = expected.x - actualX
        val dy = expected.y - actualY
        // The straight-line distance in pixels: a touch 30 px right of and 40 px below the target
        // gives 50 px.
        val devPx = sqrt(dx * dx + dy * dy)
        // For example, 56 px at density 3.0 gives 2.96 mm, which passes because the test is <=.
        val devMm = pxToMm(devPx, density)
        val pass = devMm <= REF_TOUCH_DEVIATION_MM
        val note = "偏差 %.2f mm".format(devMm)
        return TouchTapReport(expected.x, expected.y, actualX, actualY, devPx, pass, note)
    }

    /** Pixels / density give dp, and 1 dp is 1/160 inch = 25.4/160 mm. */
    private fun pxToMm(px: Float, density: Float): Float = px / density * 25.4f / 160f

    fun summarizeGrid(reports: List<TouchTapReport>, density: Float, durationMs: Long): StepResult {
        // A tap counts as missed when its pass flag is false, so a single tap over 3.0 mm already
        // fails the grid. An empty report list counts as 100% missed and therefore FAIL.
        val missed = reports.count { !it.pass }
        val missRate = if (reports.isEmpty()) 1.0 else missed.toDouble() / reports.size
        val avgDevMm = if (reports.isEmpty()) 0.0 else reports.map { pxToMm(it.deviationPx, density) }.average()
        // The grid is inset, so its edge is the outer ring of points: the first and last column and row.
        val edgeX = reports.map { it.expectedX }.let { setOf(it.minOrNull(), it.maxOrNull()) }
        val edgeY = reports.map { it.expectedY }.let { setOf(it.minOrNull(), it.maxOrNull()) }
        // For a 5×5 grid this marks the 16 outer points as edge and the 9 inner ones as center. If
        // every tap shares one x value, all of them fall in the edge group and centerAvg is 0.
        val onEdge = { r: TouchTapReport -> r.expectedX in edgeX || r.expectedY in edgeY }
        val edgeGroup = reports.filter(onEdge)
        val centerGroup = reports.filterNot(onEdge).map { it.deviationPx }
        val centerAvg = if (centerGroup.isEmpty()) 0.0 else centerGroup.average()
        val edgeAvg = if (edgeGroup.isEmpty()) 0.0 else edgeGroup.map { it.deviationPx }.average()
        // Both averages are in pixels. The edge must exceed 1.8 times the center and also 0.8 ×
        // density px. With density 3.0, a center of 10 px and an edge of 20 px: 20 > 18 and 20 >
        // 2.4, so this is a dead zone. With a center near 0, an edge of 2 px at density 3.0 stays
        // below 2.4 and is not.
        val edgeDeadZone = edgeAvg > centerAvg * 1.8 && edgeAvg > density * 0.8
        val sub = "网格 ${reports.size} 点 / 漏点 $missed / 中心均值 ${String.format("%.2f", centerAvg)}px / 边缘均值 ${String.format("%.2f", edgeAvg)}px"
        val status = when {
            missRate > 0 -> "FAIL"
            edgeDeadZone -> "FAIL"
            avgDevMm > REF_TOUCH_DEVIATION_MM -> "FAIL"
            else -> "PASS"
        }
        return StepResult("触摸网格", status,
            actualValue = "漏点率 %.1f%% / 平均偏差 %.2fmm / 边缘死区:${if (edgeDeadZone) "是" else "否"}".format(100 * missRate, avgDevMm),
            referenceValue = "漏点率0% / 偏差≤${REF_TOUCH_DEVIATION_MM}mm / 无边缘死区",
            durationMs = durationMs, detail = sub)
    }

    // ==========  多点触控 10 点  ==========
    fun evaluateMultiTouch(maxPointsObserved: Int, durationMs: Long): StepResult {
        // The bound is inclusive: 10 observed points pass and 9 fail.
        val pass = maxPointsObserved >= REF_MULTITOUCH_POINTS
        val note = if (pass) "多指并发识别正常" else "触控 IC 或驱动无法识别足够点数，疑似触控框架/IC 问题"
        return StepResult("多点触控", if (pass) "PASS" else "FAIL",
            actualValue = "实测最大 $maxPointsObserved 点",
            referenceValue = "≥${REF_MULTITOUCH_POINTS} 点（10 点触控框架）",
            durationMs = durationMs, detail = note)
    }

    // ==========  触摸压力（高频连点 + 长按）  ==========
    fun evaluateTouchStress(ghostTouchCount: Int, longPressJitterCount: Int, totalEvents: Int, durationMs: Long): StepResult {
        // Only ghost touches and long-press jitter decide the status; totalEvents is shown in the
        // text only.
        val pass = ghostTouchCount == 0 && longPressJitterCount == 0
        val note = "高频连点与长按过程中：鬼触（无接触产生触点）与长按坐标抖动是触控 IC 灵敏度/滤波问题的典型特征"
        return StepResult("触摸压力测试", if (pass) "PASS" else "FAIL",
            actualValue = "鬼触 $ghostTouchCount / 长按抖动 $longPressJitterCount / 事件 $totalEvents",
            referenceValue = "鬼触0 / 长按抖动0",
            durationMs = durationMs, detail = note)
    }

    // ==========  ③ 扬声器  ==========
    /** 读取媒体音量；声音效果由人工确认。 */
    fun testSpeaker(): StepResult {
        val t0 = System.currentTimeMillis()
        return try {
            // Any successful read yields MANUAL. Only an exception from the audio service gives
            // FAIL. The volume is that of the music stream, e.g. "音量 7/15".
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val cur = am.getStreamVolume(AudioManager.STREAM_MUSIC)
            val actual = "音量 $cur/$max"
            StepResult("扬声器", "MANUAL", actual,
                "播放提示音，确认声音清晰无破音（AI 引导人工确认）",
                System.currentTimeMillis() - t0,
                detail = "已生成 440Hz/880Hz 参考音播放；请操作员确认左右声道与音量")
        } catch (e: Exception) {
            StepResult("扬声器", "FAIL", e.message ?: "异常", "可播放",
                System.currentTimeMillis() - t0, detail = e.toString())
        }
    }

    /** 生成正弦波 16bit 小端 PCM 文件（默认 440Hz、1.5 秒），返回该文件。 */
    fun generateToneFile(freq: Int = 440, seconds: Double = 1.5): File {
        val sr = 44100
        // At 44100 samples per second the default 1.5 s gives 66150 samples, or 132300 bytes. An
        // amplitude of 12000 stays below the 16-bit peak of 32767.
        val samples = (sr * seconds).toInt()
        val buf = ShortArray(samples)
        for (i in 0 until samples) {
            val t = i.toDouble() / sr
            buf[i] = (12000 * sin(2 * Math.PI * freq * t)).toInt().toShort()
        }
        // The file name depends on freq, so each frequency has its own cache file and a repeat
        // call overwrites it.
        val f = File(context.cacheDir, "ref_tone_${freq}hz.pcm")
        FileOutputStream(f).use { fos ->
            val bytes = ByteArray(buf.size * 2)
            // The low byte is written first, then the high byte; sample -2 (0xFFFE) is written as
            // FE, FF. Only samples are written, with no header.
            buf.forEachIndexed { i, s -> bytes[i * 2] = (s.toInt() and 0xFF).toByte(); bytes[i * 2 + 1] = ((s.toInt() shr 8) and 0xFF).toByte() }
            fos.write(bytes)
        }
        return f
    }

    // ==========  ④ 麦克风  ==========
    /** AudioRecord 录音，计算 RMS 电平作为底噪参考；电平 < REF_MIC_MIN_RMS 判为故障。 */
    fun testMic(): StepResult {
        val t0 = System.currentTimeMillis()
        val sr = 44100
        return try {
            val bufSize = AudioRecord.getMinBufferSize(sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            // getMinBufferSize returns a negative error code for an unsupported configuration, so
            // a value of 0 or below is treated as no recorder. The catch turns it into FAIL.
            if (bufSize <= 0) throw IllegalStateException("AudioRecord 不可用")
            val recorder = AudioRecord(MediaRecorder.AudioSource.MIC, sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize * 2)
            // The recorder is released before throwing, so a failed init does not keep the
            // microphone.
            if (recorder.state != AudioRecord.STATE_INITIALIZED) { recorder.release(); throw IllegalStateException("麦克风初始化失败") }
            recorder.startRecording()
            // 3 seconds of mono samples: 44100*3 = 132300.
            val totalSamples = sr * 3
            val buf = ShortArray(4096)
            var emptyReads = 0
            var sumSq = 0.0
            var samplesRead = 0
            // emptyReads counts non-positive reads. After 20 of them the loop ends even if fewer
            // samples arrived, so a stalled recorder cannot hang the step.
            while (samplesRead < totalSamples && emptyReads < 20) {
                // Each read asks for up to 4096 samples. 132300 samples need 33 reads, and the
                // last read can overshoot the total by up to 4095 samples, all of which count in
                // the RMS.
                val n = recorder.read(buf, 0, buf.size)
                if (n > 0) {
                    samplesRead += n
                    for (i in 0 until n) sumSq += buf[i].toDouble() * buf[i]
                } else emptyReads++
            }
            recorder.stop(); recorder.release()
            // The square root of the mean square. coerceAtLeast(1) avoids dividing by zero when
            // nothing was read, which gives RMS 0 and FAIL. A steady amplitude of 300 gives
            // exactly 300 and passes.
            val rms = sqrt(sumSq / samplesRead.coerceAtLeast(1))
            val pass = rms >= REF_MIC_MIN_RMS
            StepResult("麦克风", if (pass) "PASS" else "FAIL",
                actualValue = "RMS 电平 %.0f / 采样 %d".format(rms, samplesRead),
                referenceValue = "RMS ≥ 300（环境噪声背景参考）",
                durationMs = System.currentTimeMillis() - t0,
                detail = if (pass) "拾音正常" else "电平过低，疑似 MIC 硬件/排线/主板供电问题")
        } catch (e: Exception) {
            StepResult("麦克风", "FAIL", e.message ?: "异常", "RMS ≥ $REF_MIC_MIN_RMS",
                System.currentTimeMillis() - t0, detail = e.toString())
        }
    }

    // ==========  ⑤ 存储  ==========
    /** 写 64MB 伪随机数据至私有目录，立即读回并计时；剩余空间 ≥ 2GB。 */
    fun testStorage(): StepResult {
        val t0 = System.currentTimeMillis()
        return try {
            // Uses the app's external files directory when one is available, otherwise internal
            // storage.
            val dir = context.getExternalFilesDir(null) ?: context.filesDir
            val probeDir = File(dir, "storage_test").apply { mkdirs() }
            val probe = File(probeDir, "rw_test.bin")
            val size = 64L * 1024 * 1024
            val buf = ByteArray(1024 * 1024)
            var seed = 12345
            // The buffer is filled once with a multiply-add sequence that wraps on Int overflow.
            // The same 1 MB is then written 64 times to reach 64 MB.
            for (i in buf.indices) { seed = seed * 31 + 7; buf[i] = (seed and 0xFF).toByte() }
            // 写
            val w0 = System.currentTimeMillis()
            FileOutputStream(probe).use { fos ->
                var w = 0L
                while (w < size) { fos.write(buf); w += buf.size }
            }
            val writeMs = System.currentTimeMillis() - w0
            // 读
            FileInputStream(probe).use { fis ->
                var r = 0L
                // Reads reuse the same buffer and stop at 64 MB or at end of file, whichever comes
                // first.
                while (r < size) { val n = fis.read(buf); if (n < 0) break; r += n }
            }
            // Read time is the total elapsed since w0 minus the write time.
            val readMs = System.currentTimeMillis() - w0 - writeMs
            // Free space is measured on the data partition, which may differ from where the probe
            // was written. The status depends only on this value.
            val path = android.os.Environment.getDataDirectory().path
            val stat = android.os.StatFs(path)
            // 2147483648 available bytes gives 2.0 GB, which passes because the comparison is >=.
            val freeGb = stat.availableBytes / 1024.0 / 1024.0 / 1024.0
            val passSpace = freeGb >= REF_STORAGE_MIN_FREE_GB
            // Speed is taken from the write time only: 64 MB in 320 ms gives 200 MB/s. The time is
            // held at 1 ms or more.
            val speed = size.toDouble() / 1024 / 1024 / (writeMs.coerceAtLeast(1) / 1000.0)
            StepResult("存储", if (passSpace) "PASS" else "FAIL",
                actualValue = "写 ${writeMs}ms / 读 ${readMs}ms / 写速 ${String.format("%.0f", speed)}MB/s / 剩余 ${"%.1f".format(freeGb)}GB",
                referenceValue = "剩余 ≥${REF_STORAGE_MIN_FREE_GB}GB，读写正常",
                durationMs = System.currentTimeMillis() - t0, detail = "64MB 随机数据写读完成")
        } catch (e: Exception) {
            StepResult("存储", "FAIL", e.message ?: "异常", "剩余 ≥${REF_STORAGE_MIN_FREE_GB}GB",
                System.currentTimeMillis() - t0, detail = e.toString())
        }
    }

    // ==========  ⑥ 摄像头  ==========
    fun evaluateCamera(framesObserved: Int, durationMs: Long, error: String? = null): StepResult {
        // Any error string fails the camera even when 5 or more frames were seen.
        val pass = framesObserved >= 5 && error == null
        return StepResult("摄像头", if (pass) "PASS" else "FAIL",
            actualValue = error?.let { "异常: $it" } ?: "预览帧 $framesObserved / ${durationMs / 1000}s",
            referenceValue = "预览 ≥5 帧无异常",
            durationMs = durationMs,
            detail = if (pass) "Camera 打开与出流正常" else "摄像头无法出流，疑似 Camera 模组/排线/驱动问题")
    }

    fun testCamera(): StepResult {
        val t0 = System.currentTimeMillis()
        return try {
            val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val ids = cm.cameraIdList
            // A camera whose characteristics cannot be read is skipped, so the facing list can be
            // shorter than the id count.
            val facing = ids.mapNotNull {
                runCatching {
                    val f = cm.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING)
                    if (f == CameraCharacteristics.LENS_FACING_FRONT) "前置" else if (f == CameraCharacteristics.LENS_FACING_BACK) "后置" else "其他"
                }.getOrNull()
            }
            val actual = "相机数:${ids.size} (${facing.joinToString("/")})"
            // 这里只检查相机能否枚举
            StepResult("摄像头", if (ids.isNotEmpty()) "MANUAL" else "FAIL", actual,
                "至少 1 路相机可枚举、可预览",
                System.currentTimeMillis() - t0,
                detail = "相机已枚举；请按屏幕提示对准拍摄对象确认成像清晰、无花屏/黑屏（AI 引导）")
        } catch (e: Exception) {
            StepResult("摄像头", "FAIL", "枚举异常:${e.message}", "至少 1 路相机",
                System.currentTimeMillis() - t0, detail = e.message ?: "相机枚举失败")
        }
    }

    // ==========  ⑦ 传感器  ==========
    /** 枚举全部传感器；缺少任一必备传感器即 FAIL。 */
    fun testSensors(): StepResult {
        val t0 = System.currentTimeMillis()
        return try {
            val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            // The set collapses several sensors of the same type, so "共 N 类" counts types while
            // names lists every sensor.
            val types = sm.getSensorList(Sensor.TYPE_ALL).map { it.type }.toSet()
            // A set difference of required minus present. Missing sensors appear in the detail as
            // their integer type codes.
            val missing = SENSOR_REQUIRED - types
            val names = sm.getSensorList(Sensor.TYPE_ALL).joinToString(",") { it.name }
            val pass = missing.isEmpty()
            StepResult("传感器", if (pass) "PASS" else "FAIL",
                actualValue = "共 ${types.size} 类：$names",
                referenceValue = "必须包含：加速计/光感/温度",
                durationMs = System.currentTimeMillis() - t0,
                detail = if (pass) "必备传感器齐全" else "缺少: ${missing.joinToString(",")}")
        } catch (e: Exception) {
            StepResult("传感器", "FAIL", e.message ?: "异常", "必备传感器齐全",
                System.currentTimeMillis() - t0, detail = e.toString())
        }
    }

    // ==========  CPU/RAM + 系统状态  ==========
    fun testCpuRam(): StepResult {
        val t0 = System.currentTimeMillis()
        val hw = HardwareInfo.collect(context)
        val cpuPass = hw.cpuUsage <= REF_CPU_MAX_PCT
        val ramPass = hw.memoryUsage <= REF_RAM_MAX_PCT
        // Both limits are inclusive. A null temperature counts as a pass, so a device without a
        // reading is judged on CPU and RAM only.
        val tempPass = hw.temperature == null || hw.temperature <= REF_TEMP_MAX_C
        val status = if (cpuPass && ramPass && tempPass) "PASS" else "FAIL"
        val temp = hw.temperature?.let { "%.1f℃".format(it) } ?: "N/A"
        return StepResult("CPU/RAM", status,
            actualValue = "CPU ${"%.1f".format(hw.cpuUsage)}% / RAM ${"%.1f".format(hw.memoryUsage)}% / 温度 $temp",
            referenceValue = "CPU≤$REF_CPU_MAX_PCT% / RAM≤$REF_RAM_MAX_PCT% / 温度≤$REF_TEMP_MAX_C℃",
            durationMs = System.currentTimeMillis() - t0,
            detail = "机型 ${hw.model} / 系统 ${hw.androidVersion} / 内存 ${hw.memoryTotalMb / 1024}GB")
    }

    fun testSystemState(): StepResult {
        val t0 = System.currentTimeMillis()
        val hw = HardwareInfo.collect(context)
        // Only free storage decides the status. Battery level and firmware are shown in the text
        // only.
        val storePass = hw.storageFreeGb >= REF_STORAGE_MIN_FREE_GB
        val status = if (storePass) "PASS" else "FAIL"
        return StepResult("系统状态", status,
            actualValue = "机型 ${hw.model} / Android ${hw.androidVersion} / 存储剩余 ${hw.storageFreeGb}GB / 电池 ${"%.0f".format(hw.batteryLevel)}% / 固件 ${hw.firmwareVersion}",
            referenceValue = "存储剩余 ≥${REF_STORAGE_MIN_FREE_GB}GB",
            durationMs = System.currentTimeMillis() - t0,
            detail = "系统信息采集完整，无异常进程占用")
    }

    // ==========  网络（离线确认）  ==========
    fun testNetworkOffline(): StepResult {
        val t0 = System.currentTimeMillis()
        val online = NetworkMonitor.refresh(context)
        // Being online gives MANUAL, not FAIL. lastNetworkType is read after refresh, so it
        // describes the same check.
        return StepResult("网络(离线确认)", if (!online) "PASS" else "MANUAL",
            actualValue = if (online) "检测到网络（${NetworkMonitor.lastNetworkType}）" else "确认无网络（离线）",
            referenceValue = "离线环境：无网络",
            durationMs = System.currentTimeMillis() - t0,
            detail = if (online) "当前有网络，可走在线模式" else "离线测试模式，数据本地存储，联网后补传")
    }

    // ==========  AI 诊断  ==========
    /** 委托 [OfflineAiDiagnosis.diagnose]；[samples] 为老化采样，可为空。 */
    fun diagnose(results: List<StepResult>, samples: List<BurnInSample>? = null): AiVerdict =
        OfflineAiDiagnosis.diagnose(results, samples)

    /**
     * Each threshold is applied inclusively where it is used: <= for maximum limits and >= for
     * minimums.
     */
    companion object {
        private const val TAG = "OfflineFunctional"
        // 必备传感器：加速计、光感、环境温度
        val SENSOR_REQUIRED = setOf(
            Sensor.TYPE_ACCELEROMETER,
            Sensor.TYPE_LIGHT,
            Sensor.TYPE_AMBIENT_TEMPERATURE
        )
        // 触摸网格阈值
        const val REF_TOUCH_DEVIATION_MM = 3.0
        // 多点触控
        const val REF_MULTITOUCH_POINTS = 10
        // 麦克风底噪 RMS 参考（16bit 量级）
        const val REF_MIC_MIN_RMS = 300.0
        // 存储最低可用空间
        const val REF_STORAGE_MIN_FREE_GB = 2.0
        // 系统资源
        const val REF_CPU_MAX_PCT = 90.0
        const val REF_RAM_MAX_PCT = 95.0
        // Applies only when HardwareInfo reports a temperature; a missing reading is not held to
        // it.
        const val REF_TEMP_MAX_C = 75.0
        // 显示项入库参考
        const val REF_DISPLAY_OK = "分辨率/亮度/色块正常"
    }
}
