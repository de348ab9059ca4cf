/*
 * Turns a run's step results and optional burn-in samples into one diagnostic verdict by
 * evaluating a fixed table of weighted rules. diagnose first derives summary metrics from the
 * samples, such as peak temperature, peak CPU, RAM trend and touch failure rate, and packs them
 * with the step results into a DiagInput. Every rule's predicate is then run against that input,
 * rather than stopping at the first match. The highest-ranked hit supplies the root cause,
 * severity and suggestion, the summed weights of all hits set the confidence, and every hit
 * contributes one evidence line.
 */
package com.factory.testapp.offline

object OfflineAiDiagnosis {

    /**
     * weight feeds both the confidence sum and the tie-break between hits of equal severity.
     * severity must be one of the four keys ranked in diagnose; any other string ranks 0 and can
     * only win if no hit has a known severity.
     */
    private data class Rule(
        val id: String,
        val weight: Double,
        val match: (DiagInput) -> Boolean,
        val rootCause: String,
        val severity: String,
        val suggestion: String,
        val evidence: String
    )

    /**
     * diagnose fills every field except results and samples from the samples, so the rule
     * predicates read precomputed metrics instead of rescanning the list. A null samples list
     * leaves the defaults: zero count, null peaks, no trend and a zero fail rate.
     */
    data class DiagInput(
        val results: List<StepResult>,
        val samples: List<BurnInSample>?,
        val sampleCount: Int = 0,
        val crashCount: Int = 0,
        val tempMax: Double? = null,
        val cpuMax: Double? = null,
        val ramTrendUp: Boolean = false,
        val touchFailRate: Double = 0.0
    )

    /**
     * Matches the item name exactly and the result string "FAIL" exactly, so a renamed item
     * silently stops its rule from firing.
     */
    private fun anyFail(i: DiagInput, item: String) =
        i.results.any { it.item == item && it.result == "FAIL" }
    private fun anyManual(i: DiagInput, item: String) =
        i.results.any { it.item == item && it.result == "MANUAL" }
    /**
     * Substring match against every failed step, whatever its item, in either detail or
     * actualValue. Passing and manual touch steps name 鬼触 and 边缘 in their text too.
     */
    private fun anyDetail(i: DiagInput, keyword: String) =
        i.results.any { it.result == "FAIL" && (it.detail.contains(keyword) || it.actualValue.contains(keyword)) }

    /**
     * Declaration order has no effect on the verdict, because diagnose re-sorts the hits by
     * severity and weight. It does set the order of the evidence list.
     */
    private val rules = listOf(
        Rule("TOUCH_MISS", 1.0,
            { i -> i.touchFailRate > 0.3 || anyFail(i, "触摸网格") },
            rootCause = "触摸面板/触控 IC 失效",
            severity = "严重",
            suggestion = "用测试治具复测触摸；若漏点率>30% 或坐标漂移，优先更换触控 IC / 触摸面板，检查排线连接与主板触控供电",
            evidence = "触摸网格漏点率或偏差超差"),
        Rule("TOUCH_GHOST", 1.0,
            { i -> anyFail(i, "触摸压力测试") || anyDetail(i, "鬼触") },
            rootCause = "触控 IC 灵敏度/滤波异常（鬼触）",
            severity = "严重",
            suggestion = "检查触控 IC 固件版本，尝试升级驱动；检查触摸面板与主板接地；更换触控 IC 验证",
            evidence = "检测到鬼触或长按抖动"),
        Rule("TOUCH_EDGE", 0.8,
            { i -> anyDetail(i, "边缘死区") || anyDetail(i, "边缘均值") },
            rootCause = "触摸边缘死区（TP 边缘区域失效）",
            severity = "一般",
            suggestion = "边缘区域失效多因触摸面板边缘贴合不良或驱动校准矩阵问题，重新执行触摸校准（calibration），无效则更换触摸面板",
            evidence = "边缘点击偏差显著大于中心"),
        Rule("DISPLAY_PANEL", 1.0,
            { i -> anyFail(i, "显示/LCD") },
            rootCause = "液晶屏/LVDS 或背光异常",
            severity = "致命",
            suggestion = "检查 LVDS/EDP 排线连接，点亮背光确认；用测试信号源排除主板输出问题；仍异常更换液晶模组",
            evidence = "显示测试未通过"),
        Rule("DISPLAY_MANUAL", 0.5,
            { i -> anyManual(i, "显示/LCD") },
            rootCause = "显示需人工复核",
            severity = "提示",
            suggestion = "按屏幕提示目视确认色块/坏点/亮度均匀性；发现坏点按出货标准判定",
            evidence = "显示项为人工确认项"),
        Rule("MIC_LOW", 1.0,
            { i -> anyFail(i, "麦克风") },
            rootCause = "麦克风模组/主板 MIC 供电异常",
            severity = "严重",
            suggestion = "检查 MIC 排线与主板连接、更换麦克风模组复测；若为阵列麦克风检查阵列小板",
            evidence = "麦克风电平低于参考值"),
        Rule("SPEAKER_MANUAL", 0.5,
            { i -> anyManual(i, "扬声器") },
            rootCause = "扬声器需人工确认",
            severity = "提示",
            suggestion = "播放参考音确认左右声道、音量、破音；异常则检查功放 IC/喇叭单元",
            evidence = "扬声器项为人工确认项"),
        Rule("STORAGE_LOW", 0.8,
            { i -> anyFail(i, "存储") },
            rootCause = "存储读写异常或剩余空间不足",
            severity = "一般",
            suggestion = "检查 eMMC/存储模组与主板连接，重新烧录固件后复测；持续失败更换存储模组",
            evidence = "存储测试未通过"),
        Rule("CPU_RAM_HIGH", 0.8,
            { i -> anyFail(i, "CPU/RAM") || (i.cpuMax != null && i.cpuMax > BurnInEngine.THRESHOLD_CPU_MAX_PCT) },
            rootCause = "系统负载过高/固件进程异常",
            severity = "一般",
            suggestion = "查看系统占用进程（top），确认是否为测试程序本身；重启后复测；持续高负载检查固件版本与后台服务",
            evidence = "CPU/RAM 占用超参考值"),
        Rule("TEMP_HIGH", 1.0,
            { i -> i.tempMax != null && i.tempMax > BurnInEngine.THRESHOLD_TEMP_MAX_C },
            rootCause = "散热/背光功耗异常导致高温",
            severity = "严重",
            suggestion = "检查散热风扇、导热硅脂、背光驱动电流；长时间高温会加速屏体老化，需先解决散热再复测",
            evidence = "老化温度峰值超 75℃"),
        Rule("CRASH", 1.0,
            { i -> i.crashCount > 0 },
            rootCause = "系统/应用崩溃（Crash）",
            severity = "严重",
            suggestion = "抓取 logcat 崩溃堆栈定位进程；检查固件版本兼容性；应用层问题更新 APP，系统层问题重烧固件",
            evidence = "老化期间检测到系统/应用崩溃（次数见老化采样记录）"),
        Rule("RAM_LEAK", 0.9,
            { i -> i.ramTrendUp && i.sampleCount >= 10 },
            rootCause = "内存泄漏（长时间运行内存持续增长）",
            severity = "严重",
            suggestion = "使用 Memory Profiler 分析增长进程；多为 APP 未释放资源或系统服务异常，修复后重跑老化",
            evidence = "老化期间 RAM 占用持续上升"),
        Rule("AGING_TEMP_TREND", 0.7,
            { i ->
                val s = i.samples
                // Needs at least 20 samples. With 21, half is 10, so the early average covers
                // samples 1 to 10 and the late average covers samples 11 to 21. The rule fires
                // when the late average exceeds the early one by more than 8.0 degrees.
                if (s == null || s.size < 20) false
                else {
                    val half = s.size / 2
                    val early = s.take(half).map { it.tempC }.average()
                    val late = s.drop(half).map { it.tempC }.average()
                    late - early > 8.0
                }
            },
            rootCause = "老化过程温度持续爬升（散热失效）",
            severity = "严重",
            suggestion = "检查风扇转速/通风口/导热；温度爬升会导致屏体老化加速，先修复散热",
            evidence = "老化后半程平均温度较前半程升幅过大"),
        Rule("AGING_TOUCH_FAIL", 0.7,
            { i ->
                val s = i.samples
                // Needs more than 5 samples. With 10 samples and 3 touch failures the ratio is
                // 0.3, which is above 0.2, so the rule fires. TOUCH_MISS reads the same ratio
                // through touchFailRate but with a 0.3 threshold and no minimum sample count.
                if (s == null || s.size <= 5) false
                else s.count { !it.touchOk }.toDouble() / s.size > 0.2
            },
            rootCause = "老化期间触摸间歇失效",
            severity = "严重",
            suggestion = "触摸在持续运行中失效多为触控 IC 热稳定性问题，降温复测定位；更换触控 IC",
            evidence = "老化采样中触摸异常占比 >20%"),
        Rule("AGING_DISPLAY_FAIL", 0.9,
            { i ->
                val s = i.samples
                // Uses the same minimum of more than 5 samples as the touch rule, but a lower
                // threshold: 2 display failures in 10 samples is 0.2, above 0.1, and fires.
                if (s == null || s.size <= 5) false
                else s.count { !it.displayOk }.toDouble() / s.size > 0.1
            },
            rootCause = "老化期间显示异常（屏体热失效）",
            severity = "致命",
            suggestion = "显示在持续运行中出现异常为液晶屏热失效/排线热胀问题，立即停机检查，更换液晶模组",
            evidence = "老化采样中显示异常占比 >10%")
    )

    fun diagnose(
        results: List<StepResult>,
        samples: List<BurnInSample>? = null,
        crashCount: Int = 0
    ): AiVerdict {
        // Readings of zero or below are dropped before taking the peak. If no reading remains, or
        // samples is null, tempMax is null and TEMP_HIGH cannot fire.
        val tempMax = samples?.filter { it.tempC > 0 }?.maxOfOrNull { it.tempC }
        val cpuMax = samples?.maxOfOrNull { it.cpuPct }
        // Splits the samples at size/2 and compares mean RAM percentage. For example, a first-half
        // mean of 40 and a second-half mean of 46 differ by 6, which is more than 5, so the trend
        // is up. RAM_LEAK additionally requires the same 10-sample minimum.
        val ramTrendUp = if (samples != null && samples.size >= 10) {
            val first = samples.take(samples.size / 2).map { it.ramPct }.average()
            val last = samples.drop(samples.size / 2).map { it.ramPct }.average()
            last - first > 5.0
        } else false
        val touchFailRate = if (samples != null && samples.isNotEmpty())
            samples.count { !it.touchOk }.toDouble() / samples.size else 0.0

        val input = DiagInput(results, samples, samples?.size ?: 0, crashCount,
            tempMax, cpuMax, ramTrendUp, touchFailRate)

        // All matching rules are kept, so several related faults can raise the confidence
        // together.
        val hit = rules.filter { it.match(input) }

        // With no rule hit, a failed item that no rule covers gives a low-confidence 一般 verdict
        // naming it; otherwise a fixed pass verdict with confidence 0.95 is returned.
        if (hit.isEmpty()) {
            // The names of failed items are joined with 、, and duplicates are kept.
            val failed = results.filter { it.result == "FAIL" }.joinToString("、") { it.item }
            if (failed.isNotEmpty()) return AiVerdict("测试项未通过：$failed", "一般",
                "按未通过项复测，并人工排查对应模组与排线", 0.5, listOf("无规则命中，未通过项：$failed"))
            return AiVerdict("未发现明确故障，全部测试项通过", "通过",
                "继续执行老化测试或放行出货", 0.95, listOf("无规则命中，全项 PASS"))
        }
        val severityRank = mapOf("致命" to 4, "严重" to 3, "一般" to 2, "提示" to 1)
        // Severity rank decides first, then weight. If TOUCH_EDGE (一般, 0.8) and TEMP_HIGH (严重,
        // 1.0) both hit, TEMP_HIGH wins. If TOUCH_MISS and TOUCH_GHOST tie on rank and weight, the
        // stable sort keeps the earlier one in the rules list.
        val top = hit.sortedWith(compareByDescending<Rule> { severityRank[it.severity] ?: 0 }
            .thenByDescending { it.weight }).first()
        // Confidence derived from sum of matched weights
        val totalWeight = hit.sumOf { it.weight }
        // A single 0.8 hit gives 0.27, which is clamped up to 0.5. Hits of 1.0 and 0.9 give 0.63.
        // Three hits of 1.0 give 1.0, which is clamped down to 0.98.
        val conf = (totalWeight / 3.0).coerceIn(0.5, 0.98)
        return AiVerdict(
            rootCause = top.rootCause,
            severity = top.severity,
            suggestion = top.suggestion,
            confidence = conf,
            evidence = hit.map { it.evidence }
        )
    }
}
