/*
 * Exports locally stored test records to a UTF-8 CSV in Downloads/FactoryTest and pushes unsynced
 * records to the backend one at a time. Both paths read through LocalDb on the IO dispatcher.
 * Export takes up to 10000 records, optionally for one sn. Sync first checks reachability, then
 * hands each record to pushOne and marks it synced only when accepted. The synced flag in the
 * local database carries progress from one sync run to the next.
 */
package com.factory.testapp.offline

import android.content.Context
import android.os.Environment

import com.factory.testapp.data.ApiClient
import com.factory.testapp.data.OfflineRecordRequest

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 离线记录同步与导出
 *  - syncToBackend
 *  - exportCsv
 */
object SyncService {

    /** 导出 CSV 至 Downloads/FactoryTest/，返回导出的文件 */
    suspend fun exportCsv(context: Context, sn: String? = null): File = withContext(Dispatchers.IO) {
        val db = LocalDb.get(context)
        val records = db.queryTestRecords(sn, limit = 10000)
        val sb = StringBuilder()
        // The header has 16 columns, matching the 16 values joined per row below.
        sb.append("SN,机型,SessionID,测试项目,结果,实际值,参考值,耗时ms,详情,AI诊断,严重等级,置信度,维修建议,离线,网络,时间\n")
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        for (r in records) {
            // Commas in free-text fields become full-width semicolons so they cannot split a row;
            // only detail also has newlines flattened.
            sb.append(listOf(
                r.sn, r.model, r.sessionId, r.item, r.result,
                r.actualValue.replace(",", "；"), r.referenceValue.replace(",", "；"),
                r.durationMs, r.detail.replace(",", "；").replace("\n", " "),
                r.aiDiagnosis.replace(",", "；"), r.severity, r.confidence,
                r.suggestion.replace(",", "；"), if (r.offline) "是" else "否", r.networkType,
                fmt.format(Date(r.createdAt))
            ).joinToString(","))
            sb.append("\n")
        }
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "FactoryTest")
        if (!dir.exists()) dir.mkdirs()
        // The millisecond timestamp keeps repeated exports apart; a null sn yields the 全部 label.
        val f = File(dir, "离线测试记录_${sn ?: "全部"}_${System.currentTimeMillis()}.csv")
        FileOutputStream(f).use { it.write(sb.toString().toByteArray(Charsets.UTF_8)) }
        f
    }

    /** 同步结果 */
    data class SyncResult(val pushed: Int, val failed: Int, val message: String)

    /** 网络可达时把本地记录（最多 500 条）逐条推送至后端，统计成功与失败数 */
    suspend fun syncToBackend(context: Context): SyncResult = withContext(Dispatchers.IO) {
        val reachable = NetworkMonitor.refresh(context)
        /**
         * When offline it returns zero counts without touching the database.
         */
        if (!reachable) return@withContext SyncResult(0, 0, "当前离线，已跳过同步")

        val db = LocalDb.get(context)
        /**
         * One call handles at most 500 records not yet pushed. Each pushed record is marked
         * synced, so the next call goes on with the rest and the failed ones.
         */
        val pending = db.queryTestRecords(null, limit = 500, unsyncedOnly = true)
        var pushed = 0; var failed = 0
        for (r in pending) {
            // A thrown exception counts as a failure, so one bad record does not stop the loop.
            val ok = try { pushOne(r) } catch (e: Exception) { false }
            if (ok) { pushed++; db.markSynced(r.id) } else failed++
        }
        SyncResult(pushed, failed, "同步完成：成功 $pushed，失败 $failed")
    }

    /**
     * Any exception, or a response whose isSuccessful is false, yields false.
     */
    private suspend fun pushOne(r: TestRecord): Boolean = try {
        val api = ApiClient.api()
        // Every field except id and model is copied from the record.
        val req = OfflineRecordRequest(
            sn = r.sn, sessionId = r.sessionId, item = r.item, result = r.result,
            actualValue = r.actualValue, referenceValue = r.referenceValue,
            durationMs = r.durationMs, detail = r.detail, aiDiagnosis = r.aiDiagnosis,
            severity = r.severity, confidence = r.confidence, suggestion = r.suggestion,
            offline = r.offline, networkType = r.networkType, createdAt = r.createdAt
        )
        val resp = api.syncOfflineRecord(req)
        resp.isSuccessful
    } catch (_: Exception) { false }
}
