/*
 * Runs a tap test over a grid: onSizeChanged builds the targets, and each first-finger down is
 * scored against the next target and appended to reports. reports.size is therefore both the
 * progress counter and the index that onDraw uses to colour finished, next and pending points.
 * Peak pointer count, zero-pressure downs and drift during long presses build up over the whole
 * run until the ACTION_UP that follows the last scored point.
 */
package com.factory.testapp.offline

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.hypot

/**
 * 触摸网格测试视图：按高亮点依次点击，逐点判定偏差，同时统计多点、鬼触与长按抖动，
 * 点完最后一点后回调一次 onDone(reports, maxPointers, ghostTouches, jitterCount, durationMs)。
 */
class TouchGridTestView(
    context: Context,
    private val cols: Int,
    private val rows: Int,
    private val onDone: (List<OfflineFunctionalTests.TouchTapReport>, Int, Int, Int, Long) -> Unit
) : View(context) {

    private val tests = OfflineFunctionalTests(context)
    private val density = resources.displayMetrics.density
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val longPressMs = ViewConfiguration.getLongPressTimeout()
    /**
     * The duration passed to onDone is measured from construction, not from the first touch.
     */
    private val startedAt = System.currentTimeMillis()

    private var grid: OfflineFunctionalTests.GridConfig? = null
    private val reports = mutableListOf<OfflineFunctionalTests.TouchTapReport>()
    private var maxPointers = 0
    private var ghostTouches = 0
    private var jitterCount = 0
    private var downX = 0f
    private var downY = 0f
    private var pressJittered = false
    /**
     * Set once onDone has been called; later events are consumed but ignored, so onDone fires at
     * most once.
     */
    private var done = false

    private val pointPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY }
    private val donePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x16, 0xA3, 0x4A) }
    private val nextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0xEA, 0xB3, 0x08) }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        grid = tests.buildGrid(w, h, cols, rows)
    }

    override fun onDraw(canvas: Canvas) {
        val points = grid?.points ?: return
        val r = 12 * density
        points.forEachIndexed { i, p ->
            val paint = when {
                i < reports.size -> donePaint
                i == reports.size -> nextPaint
                else -> pointPaint
            }
            // The next target is drawn 1.5 times larger, 18 dp against 12 dp.
            canvas.drawCircle(p.x, p.y, if (i == reports.size) r * 1.5f else r, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Before the first size change there are no targets, so touches are consumed and dropped.
        val points = grid?.points ?: return true
        if (done) return true
        // Counted on every event, MOVE included, so this holds the most fingers seen at once.
        maxPointers = maxOf(maxPointers, event.pointerCount)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val i = event.actionIndex
                // 无接触却产生触点（压力为 0）记为鬼触
                if (event.getPressure(i) == 0f) ghostTouches++
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    downX = event.x; downY = event.y; pressJittered = false
                    // Only the first finger's down is scored, at its own coordinates. Targets are
                    // taken strictly in order, and a miss still moves on to the next one.
                    reports += tests.evaluateTap(points[reports.size], event.x, event.y, density)
                    invalidate()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // 长按超时后坐标移动超出 touch slop，记一次长按抖动
                val held = event.eventTime - event.downTime > longPressMs
                // pressJittered allows one count per press; the distance is measured from where
                // that press's first finger went down.
                if (held && !pressJittered && hypot(event.x - downX, event.y - downY) > touchSlop) {
                    jitterCount++; pressJittered = true
                }
            }
            // A multi-finger press ends in a single ACTION_UP, so completion is checked only when
            // the last finger lifts.
            MotionEvent.ACTION_UP -> if (reports.size == points.size) {
                done = true
                onDone(reports.toList(), maxPointers, ghostTouches, jitterCount, System.currentTimeMillis() - startedAt)
            }
        }
        return true
    }
}
