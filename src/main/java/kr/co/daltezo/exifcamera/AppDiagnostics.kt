/*
 * Records the last named app step and the last uncaught crash in private preferences, and builds a
 * readable report from them. The app calls stage as work proceeds. install, effective only once,
 * wraps the default crash handler so that a crash saves the current stage, the exception class and
 * its first in-app stack frame before passing control on. summary later reads these back with the
 * app version, the device, and the system's most recent process exit reason.
 */
package kr.co.daltezo.exifcamera

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Process
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.system.exitProcess

object AppDiagnostics {
    private var installed = false
    fun stage(context: Context, name: String) {
        // apply writes asynchronously; the crash path below uses commit so the write finishes
        // before the process dies.
        context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE).edit().putString("stage", name).apply()
    }

    fun install(context: Context) {
        // Repeat calls do nothing, so the handler never wraps itself.
        if (installed) return
        installed = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                // Uses the first stack frame inside the app package, shown as class.method:line,
                // or "system" when there is none.
                val origin = error.stackTrace.firstOrNull { it.className.startsWith("kr.co.daltezo.exifcamera") }?.let {
                    "${it.className}.${it.methodName}:${it.lineNumber}"
                } ?: "system"
                // runCatching keeps a failure while saving from hiding the original crash.
                context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE).edit()
                    .putString("errorStage", context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE).getString("stage", "없음"))
                    .putString("lastError", "${error::class.java.name}\n$origin")
                    .putLong("errorTime", System.currentTimeMillis())
                    .commit()
            }
            if (previous == null) {
                // No previous handler: end the process ourselves
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
            // Otherwise the earlier handler receives the crash and keeps the platform's normal
            // reporting and termination.
            previous.uncaughtException(thread, error)
        }
    }

    fun summary(context: Context): String {
        val preferences = context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)
        val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        val time = preferences.getLong("errorTime", 0L)
        // A stored time of 0 means no crash has been recorded, and the placeholder is shown.
        val errorTime = if (time > 0) SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREAN).format(Date(time)) else "없음"
        val exitReason = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // Asks for at most one record, the latest exit, and shows its numeric reason code.
                activityManager.getHistoricalProcessExitReasons(context.packageName, 0, 1).firstOrNull()?.reason?.toString() ?: "없음"
            } catch (e: Exception) {
                "확인 불가"
            }
        } else "지원하지 않음"
        return "EXIF 카메라 $versionName\n기기: ${Build.MANUFACTURER} ${Build.MODEL}\nAndroid ${Build.VERSION.RELEASE} / API ${Build.VERSION.SDK_INT}\n최근 작업: ${preferences.getString("stage", "없음")}\n오류 시각: $errorTime\n오류 종류: ${preferences.getString("lastError", "기록 없음")}\n이전 프로세스 종료 코드: $exitReason\n사진·위치·파일 경로는 이 정보에 포함하지 않습니다."
    }
}
