/*
 * Gathers a one-shot snapshot of device identity, memory, CPU, storage, battery, temperature and
 * sensor data for the caller. collect reads memory itself and calls one private reader per
 * remaining metric, then packs everything into an immutable Snapshot. Each reader catches its own
 * exceptions and falls back to a neutral value, so one failing source does not stop collection of
 * the others. Nothing is cached, and the object keeps no state between calls.
 */
package com.factory.testapp.data

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import java.io.File
import java.io.RandomAccessFile

/**
 * Collects hardware telemetry from the device.
 * Values that cannot be read are reported as -1 / null.
 */
object HardwareInfo {

    /**
     * Plain value holder; MB and GB fields are truncated by integer division, and cpuUsage,
     * memoryUsage and storage fall back to 0 rather than -1 when unreadable.
     */
    data class Snapshot(
        val model: String,
        val manufacturer: String,
        val androidVersion: String,
        val sdkInt: Int,
        val cpuUsage: Double,       // 0-100
        val memoryTotalMb: Long,
        val memoryUsedMb: Long,
        val memoryUsage: Double,    // 0-100
        val storageTotalGb: Long,
        val storageFreeGb: Long,
        val batteryLevel: Double,   // 0-100, -1 = N/A
        val temperature: Double?,   // °C, null = N/A
        val sensors: List<String>,
        val serial: String?,
        val firmwareVersion: String,
    )

    /**
     * Readers run in a fixed order, and each one is independent, so reordering them does not
     * change results.
     */
    fun collect(context: Context): Snapshot {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo().also { activityManager.getMemoryInfo(it) }
        val totalMem = memInfo.totalMem
        val availMem = memInfo.availMem
        val usedMem = totalMem - availMem
        /**
         * Guards against division by zero; for example 8192 MB total with 2048 MB available gives
         * 6144 used and 75.0 percent.
         */
        val memoryUsage = if (totalMem > 0) usedMem.toDouble() / totalMem * 100 else 0.0

        val cpuUsage = readCpuUsage()
        val storage = storageInfo()
        val battery = batteryLevel(context)
        val temp = readTemperature(context)
        val sensors = sensorNames(context)

        return Snapshot(
            model = Build.MODEL,
            manufacturer = Build.MANUFACTURER,
            androidVersion = Build.VERSION.RELEASE,
            sdkInt = Build.VERSION.SDK_INT,
            cpuUsage = cpuUsage,
            memoryTotalMb = totalMem / 1024 / 1024,
            memoryUsedMb = usedMem / 1024 / 1024,
            memoryUsage = memoryUsage,
            storageTotalGb = storage.totalGb,
            storageFreeGb = storage.freeGb,
            batteryLevel = battery,
            temperature = temp,
            sensors = sensors,
            serial = serialSafe(),
            firmwareVersion = Build.DISPLAY,
        )
    }

    /** Device serial, or null when it is unavailable, blank or "unknown". */
    private fun serialSafe(): String? {
        return try {
            // Build.getSerial can throw a SecurityException without the needed permission, which
            // the catch turns into null.
            val serial: String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Build.getSerial()
                else @Suppress("DEPRECATION") Build.SERIAL
            // A blank string or the literal "unknown" is treated the same as no serial.
            serial.takeIf { !it.isNullOrBlank() && it != "unknown" }
        } catch (_: Exception) {
            null
        }
    }

    /** Read CPU usage from /proc/stat. */
    private fun readCpuUsage(): Double {
        return try {
            val reader = RandomAccessFile("/proc/stat", "r")
            // Only the first line, the aggregate cpu line, is parsed.
            val line = reader.readLine() ?: return 0.0
            reader.close()
            // Dropping the first token removes the cpu label; non-numeric tokens are skipped
            // instead of failing the whole parse.
            val parts = line.split(Regex("\\s+")).drop(1).mapNotNull { it.toLongOrNull() }
            if (parts.size < 4) return 0.0
            // The fourth numeric field is idle time; usage is (total - idle) / total, so for
            // example 100 busy and 300 idle out of 400 gives 25.0.
            val idle = parts[3]
            val total = parts.sum()
            if (total <= 0) return 0.0
            ((total - idle).toDouble() / total * 100).coerceIn(0.0, 100.0)
        } catch (_: Exception) {
            0.0
        }
    }

    /**
     * Whole gigabytes only; a fraction is discarded.
     */
    private data class StorageInfo(val totalGb: Long, val freeGb: Long)

    private fun storageInfo(): StorageInfo {
        return try {
            val path = Environment.getDataDirectory()
            val stat = StatFs(path.path)
            // Byte counts use the Long variants so large partitions do not overflow Int.
            val blockSize = stat.blockSizeLong
            val total = stat.blockCountLong * blockSize
            val free = stat.availableBlocksLong * blockSize
            // Bytes are divided three times by 1024, so 63.9 GiB reports as 63.
            StorageInfo(total / 1024 / 1024 / 1024, free / 1024 / 1024 / 1024)
        } catch (_: Exception) {
            StorageInfo(0, 0)
        }
    }

    private fun batteryLevel(context: Context): Double {
        return try {
            // Passing a null receiver returns the last sticky battery broadcast without
            // registering anything.
            val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val level = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
            // Level is scaled to percent, so level 45 with scale 50 gives 90.0; a missing level
            // yields -1.0.
            if (level >= 0) level.toDouble() / scale * 100.0 else -1.0
        } catch (_: Exception) {
            -1.0
        }
    }

    /** Battery temperature first, then known thermal sysfs paths. */
    private fun readTemperature(context: Context): Double? {
        // 1) Via the battery status broadcast
        try {
            val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val t = batteryIntent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) ?: -1
            // The extra is in tenths of a degree, so 315 becomes 31.5; zero or negative falls
            // through to sysfs.
            if (t > 0) return t / 10.0
        } catch (_: Exception) {}

        // 2) sysfs paths
        val paths = listOf(
            "/sys/class/thermal/thermal_zone0/temp",
            "/sys/class/thermal/thermal_zone1/temp",
            "/sys/devices/system/cpu/cpu0/coretemp/temp",
        )
        // Paths are tried in order and the first parseable value wins.
        for (path in paths) {
            try {
                val txt = File(path).readText().trim()
                // Unparseable content moves on to the next path; a parsed value is divided by
                // 1000, so 42000 becomes 42.0.
                val v = txt.toDoubleOrNull() ?: continue
                return v / 1000.0
            } catch (_: Exception) {}
        }
        return null
    }

    private fun sensorNames(context: Context): List<String> {
        return try {
            val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            // Returns sensor display names, which may contain duplicates if the device lists
            // several sensors with the same name.
            sm.getSensorList(Sensor.TYPE_ALL).map { it.name }
        } catch (_: Exception) {
            emptyList()
        }
    }
}

/** Serial number on devices below Android Q, null otherwise. */
private fun Build.getSerialSafe(): String? {
    // Returns the legacy Build.SERIAL below Android Q and null on Q and later.
    return try {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            @Suppress("DEPRECATION") Build.SERIAL
        else null
    } catch (_: Exception) { null }
}
