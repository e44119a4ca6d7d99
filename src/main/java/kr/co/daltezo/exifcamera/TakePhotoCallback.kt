/*
 * Finishes one shot after CameraX has written the temporary file. On error it deletes the file and
 * tells the user. On success it builds a name from the record time and lets PhotoIO.captureOutput
 * produce the output on the activity's worker. It then goes back to the main thread to remember
 * the uri and clear the busy state. The temporary file is deleted after processing, whether it
 * succeeded or failed.
 */
package kr.co.daltezo.exifcamera

import android.widget.Toast

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 원본 임시 파일을 워터마크·보존 방식에 맞춰 마무리하는 것까지가 사진 한 장의 기록 절차다. */
class TakePhotoCallback(
    private val file: File,
    private val activity: MainActivity,
    private val record: Record,
    private val options: Options,
    private val mirror: Boolean,
) : ImageCapture.OnImageSavedCallback {

    override fun onError(e: ImageCaptureException) { file.delete(); activity.setBusy(false); activity.message("촬영하지 못했습니다. 다시 시도해 주세요.") }

    override fun onImageSaved(result: ImageCapture.OutputFileResults) {
        activity.tell("사진 저장 중…")
        activity.worker.execute {
            try {
                // record.time must be set: a null throws inside the try and is reported as an
                // error. Milliseconds in the name keep shots within one second distinct.
                val name = "IMG_" + SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date(record.time!!))
                val uri = PhotoIO.captureOutput(activity, file, name, record, options, mirror)
                // The UI calls are posted because this block runs on the worker thread.
                activity.main.post {
                    activity.remember(uri)
                    activity.setBusy(false)
                    Toast.makeText(activity, if (options.keepOriginal) "원본과 워터마크 사진 2장을 저장했습니다" else "사진을 저장했습니다", Toast.LENGTH_SHORT).show()
                    activity.updateLive()
                }
            } catch (e: Exception) {
                activity.main.post { activity.setBusy(false); activity.message(e.message ?: "저장하지 못했습니다.") }
            } finally { file.delete() }
        }
    }
}
