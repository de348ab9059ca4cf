/*
 * Stores factory test results and burn-in runs in a local SQLite file so they are kept while the
 * device is offline. One shared helper per process comes from get, built on the application
 * context. Inserts turn model objects into ContentValues with booleans written as 1 or 0, and
 * queries map each cursor row back field by field, reading 1 as true. Test records carry a synced
 * flag that queryTestRecords can filter on and markSynced sets, while burn-in samples and
 * anomalies point to a run only through run_id.
 */
package com.factory.testapp.offline

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * onCreate builds every table when the database file is first created; version 2 adds
 * test_records.synced, which onUpgrade adds to a version 1 file.
 */
class LocalDb(context: Context) : SQLiteOpenHelper(context, "offline_test.db", null, 2) {

    companion object {
        @Volatile private var instance: LocalDb? = null
        /**
         * The volatile field plus the second null check inside synchronized mean only one LocalDb
         * is built even when two threads call get at once; keeping the application context means
         * no Activity is held by the static field.
         */
        fun get(context: Context): LocalDb = instance ?: synchronized(this) {
            instance ?: LocalDb(context.applicationContext).also { instance = it }
        }
    }

    /**
     * Runs only when the database file is first created, and IF NOT EXISTS makes each statement do
     * nothing if its table is already there; test_records already includes synced, so a fresh file
     * at version 2 never goes through onUpgrade.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS test_records(
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sn TEXT, model TEXT, session_id TEXT,
                item TEXT, result TEXT, actual_value TEXT, reference_value TEXT,
                duration_ms INTEGER, detail TEXT, ai_diagnosis TEXT,
                severity TEXT, confidence REAL, suggestion TEXT,
                offline INTEGER, network_type TEXT, created_at INTEGER,
                synced INTEGER DEFAULT 0
            )"""
        )
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS burnin_runs(
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sn TEXT, model TEXT, duration_hours INTEGER,
                started_at INTEGER, ended_at INTEGER,
                status TEXT, summary TEXT, ai_verdict TEXT
            )"""
        )
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS burnin_samples(
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                run_id INTEGER, ts INTEGER,
                temp_c REAL, cpu_pct REAL, ram_pct REAL,
                fps REAL, battery_pct REAL, storage_free_gb REAL,
                touch_ok INTEGER, audio_ok INTEGER, display_ok INTEGER,
                anomaly INTEGER
            )"""
        )
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS burnin_anomalies(
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                run_id INTEGER, ts INTEGER, kind TEXT,
                message TEXT, value TEXT, severity TEXT
            )"""
        )
    }

    /**
     * Moves a version 1 file to version 2 by adding synced, and existing rows get 0 so they count
     * as unsynced; any later version bump needs its own oldVersion check here.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) db.execSQL("ALTER TABLE test_records ADD COLUMN synced INTEGER DEFAULT 0")
    }

    // ---------- test records ----------

    fun insertTestRecord(r: TestRecord): Long {
        // SQLite has no boolean column, so offline is stored as 1 or 0 and queryTestRecords reads
        // back 1 as true; synced is not put, so a new row takes its default 0.
        val v = ContentValues().apply {
            put("sn", r.sn); put("model", r.model); put("session_id", r.sessionId)
            put("item", r.item); put("result", r.result); put("actual_value", r.actualValue)
            put("reference_value", r.referenceValue); put("duration_ms", r.durationMs)
            put("detail", r.detail); put("ai_diagnosis", r.aiDiagnosis)
            put("severity", r.severity); put("confidence", r.confidence)
            put("suggestion", r.suggestion); put("offline", if (r.offline) 1 else 0)
            put("network_type", r.networkType); put("created_at", r.createdAt)
        }
        // Returns the generated row id, or -1 if the insert fails.
        return writableDatabase.insert("test_records", null, v)
    }

    fun queryTestRecords(sn: String? = null, limit: Int = 200, unsyncedOnly: Boolean = false): List<TestRecord> {
        // Builds the WHERE clause from up to two conditions, and a null or blank sn drops the sn
        // filter: sn "A1" with unsyncedOnly gives "sn = ? AND synced = 0", while neither gives an
        // empty string that ifEmpty turns into null, so every row is selected.
        val where = listOfNotNull(if (sn.isNullOrBlank()) null else "sn = ?", if (unsyncedOnly) "synced = 0" else null)
            .joinToString(" AND ").ifEmpty { null }
        // The only placeholder is the one for sn, so args must be null exactly when the sn
        // condition was left out; synced = 0 is literal and needs no argument.
        val args = if (sn.isNullOrBlank()) null else arrayOf(sn)
        // Sorting newest first before the SQL LIMIT means the default returns only the 200 most
        // recent matching records.
        val c = readableDatabase.query(
            "test_records", null, where, args, null, null, "created_at DESC", limit.toString()
        )
        val list = mutableListOf<TestRecord>()
        while (c.moveToNext()) {
            // Columns are found by name, so getColumnIndexOrThrow throws if one is missing; the
            // synced value is not copied into TestRecord.
            list.add(
                TestRecord(
                    id = c.getLong(c.getColumnIndexOrThrow("id")),
                    sn = c.getString(c.getColumnIndexOrThrow("sn")),
                    model = c.getString(c.getColumnIndexOrThrow("model")),
                    sessionId = c.getString(c.getColumnIndexOrThrow("session_id")),
                    item = c.getString(c.getColumnIndexOrThrow("item")),
                    result = c.getString(c.getColumnIndexOrThrow("result")),
                    actualValue = c.getString(c.getColumnIndexOrThrow("actual_value")),
                    referenceValue = c.getString(c.getColumnIndexOrThrow("reference_value")),
                    durationMs = c.getLong(c.getColumnIndexOrThrow("duration_ms")),
                    detail = c.getString(c.getColumnIndexOrThrow("detail")),
                    aiDiagnosis = c.getString(c.getColumnIndexOrThrow("ai_diagnosis")),
                    severity = c.getString(c.getColumnIndexOrThrow("severity")),
                    confidence = c.getDouble(c.getColumnIndexOrThrow("confidence")),
                    suggestion = c.getString(c.getColumnIndexOrThrow("suggestion")),
                    offline = c.getInt(c.getColumnIndexOrThrow("offline")) == 1,
                    networkType = c.getString(c.getColumnIndexOrThrow("network_type")),
                    createdAt = c.getLong(c.getColumnIndexOrThrow("created_at"))
                )
            )
        }
        c.close()
        return list
    }

    /**
     * Sets synced to 1 on one row so later unsyncedOnly queries skip it; an id with no matching
     * row changes nothing.
     */
    fun markSynced(id: Long) {
        val v = ContentValues().apply { put("synced", 1) }
        writableDatabase.update("test_records", v, "id = ?", arrayOf(id.toString()))
    }

    /**
     * A null where clause deletes every row of test_records, synced or not, and the burn-in tables
     * are untouched.
     */
    fun deleteAllTestRecords() {
        writableDatabase.delete("test_records", null, null)
    }

    // ---------- burn-in ----------

    fun insertBurnInRun(runId: Long, sn: String, model: String, hours: Int): Long {
        // A run starts with status "running" and a start time from the device clock; ended_at,
        // summary and ai_verdict stay null until finishBurnInRun fills them, and the generated row
        // id is returned.
        val v = ContentValues().apply {
            put("sn", sn); put("model", model); put("duration_hours", hours)
            put("started_at", System.currentTimeMillis()); put("status", "running")
        }
        return writableDatabase.insert("burnin_runs", null, v)
    }

    /**
     * Marks the run "done" and stamps its end time without checking the current status, so a
     * second call overwrites ended_at, summary and ai_verdict.
     */
    fun finishBurnInRun(id: Long, summary: String, aiVerdict: String) {
        val v = ContentValues().apply {
            put("ended_at", System.currentTimeMillis())
            put("status", "done"); put("summary", summary); put("ai_verdict", aiVerdict)
        }
        writableDatabase.update("burnin_runs", v, "id = ?", arrayOf(id.toString()))
    }

    /**
     * run_id ties the sample to a burnin_runs row, but no foreign key is declared, so nothing
     * checks that the run exists.
     */
    fun insertSample(s: BurnInSample) {
        val v = ContentValues().apply {
            put("run_id", s.runId); put("ts", s.ts); put("temp_c", s.tempC)
            put("cpu_pct", s.cpuPct); put("ram_pct", s.ramPct); put("fps", s.fps)
            put("battery_pct", s.batteryPct); put("storage_free_gb", s.storageFreeGb)
            put("touch_ok", if (s.touchOk) 1 else 0); put("audio_ok", if (s.audioOk) 1 else 0)
            put("display_ok", if (s.displayOk) 1 else 0); put("anomaly", if (s.anomaly) 1 else 0)
        }
        writableDatabase.insert("burnin_samples", null, v)
    }

    fun insertAnomaly(a: BurnInAnomaly) {
        val v = ContentValues().apply {
            put("run_id", a.runId); put("ts", a.ts); put("kind", a.kind)
            put("message", a.message); put("value", a.value); put("severity", a.severity)
        }
        writableDatabase.insert("burnin_anomalies", null, v)
    }

    /**
     * Oldest samples come first, capped at limit. At one sample per 30 s, the default 10000
     * covers about 83 hours, and later samples are not returned.
     */
    fun querySamples(runId: Long, limit: Int = 10000): List<BurnInSample> {
        val c = readableDatabase.query(
            "burnin_samples", null, "run_id = ?", arrayOf(runId.toString()),
            null, null, "ts ASC", limit.toString()
        )
        val list = mutableListOf<BurnInSample>()
        while (c.moveToNext()) {
            list.add(
                BurnInSample(
                    runId = c.getLong(c.getColumnIndexOrThrow("run_id")),
                    ts = c.getLong(c.getColumnIndexOrThrow("ts")),
                    tempC = c.getDouble(c.getColumnIndexOrThrow("temp_c")),
                    cpuPct = c.getDouble(c.getColumnIndexOrThrow("cpu_pct")),
                    ramPct = c.getDouble(c.getColumnIndexOrThrow("ram_pct")),
                    fps = c.getDouble(c.getColumnIndexOrThrow("fps")),
                    batteryPct = c.getDouble(c.getColumnIndexOrThrow("battery_pct")),
                    storageFreeGb = c.getDouble(c.getColumnIndexOrThrow("storage_free_gb")),
                    touchOk = c.getInt(c.getColumnIndexOrThrow("touch_ok")) == 1,
                    audioOk = c.getInt(c.getColumnIndexOrThrow("audio_ok")) == 1,
                    displayOk = c.getInt(c.getColumnIndexOrThrow("display_ok")) == 1,
                    anomaly = c.getInt(c.getColumnIndexOrThrow("anomaly")) == 1
                )
            )
        }
        c.close()
        return list
    }

    /**
     * Unlike querySamples, no limit is passed, so every anomaly of the run is returned, oldest
     * first.
     */
    fun queryAnomalies(runId: Long): List<BurnInAnomaly> {
        val c = readableDatabase.query(
            "burnin_anomalies", null, "run_id = ?", arrayOf(runId.toString()),
            null, null, "ts ASC"
        )
        val list = mutableListOf<BurnInAnomaly>()
        while (c.moveToNext()) {
            list.add(
                BurnInAnomaly(
                    runId = c.getLong(c.getColumnIndexOrThrow("run_id")),
                    ts = c.getLong(c.getColumnIndexOrThrow("ts")),
                    kind = c.getString(c.getColumnIndexOrThrow("kind")),
                    message = c.getString(c.getColumnIndexOrThrow("message")),
                    value = c.getString(c.getColumnIndexOrThrow("value")),
                    severity = c.getString(c.getColumnIndexOrThrow("severity"))
                )
            )
        }
        c.close()
        return list
    }

    // ---------- stats ----------

    fun countFailRecords(): Int {
        // Counts rows whose result is exactly "FAIL"; COUNT(*) always yields one row, so
        // moveToFirst has a row to read and an empty table gives 0.
        val c = readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM test_records WHERE result = ?", arrayOf("FAIL")
        )
        c.moveToFirst()
        val n = c.getInt(0); c.close()
        return n
    }

    fun stats(): Stats {
        // One pass gives total, pass and fail counts and the newest created_at; results other than
        // PASS or FAIL add only to total, so 5 rows with 3 PASS, 1 FAIL and 1 SKIP give 5, 3 and
        // 1.
        val c = readableDatabase.rawQuery(
            """SELECT COUNT(*) total,
                      SUM(CASE WHEN result='PASS' THEN 1 ELSE 0 END) pass,
                      SUM(CASE WHEN result='FAIL' THEN 1 ELSE 0 END) fail,
                      MAX(created_at) last
               FROM test_records""", null
        )
        c.moveToFirst()
        // Values are read by position in the SELECT order: total, pass, fail, last.
        val s = Stats(c.getLong(0), c.getLong(1), c.getLong(2), c.getLong(3))
        c.close()
        return s
    }

    data class Stats(val totalRecords: Long, val passCount: Long, val failCount: Long, val lastTestAt: Long)
}
