/*
 * Shows the legal texts bundled under assets/legal in dialogs built in code. showLibraries reads
 * index.json, lists its titles and opens the chosen entry's file through showText. The privacy and
 * data notices go straight to showText with fixed file names. Every asset is read on the calling
 * thread, and an Activity is needed both for the assets and for the dialogs.
 */
package kr.co.daltezo.exifcamera

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.text.util.Linkify
import android.view.View
import android.widget.ScrollView
import android.widget.TextView

import org.json.JSONArray

object LegalNotices {

    /** 수록 라이선스 목록(index.json)을 누르면 개별 고지문을 연다. */
    fun showLibraries(activity: Activity) {
        // index.json must be a JSON array of objects with string "title" and "file" keys; a
        // missing key throws JSONException while the list is built or when an entry is tapped.
        val index = activity.assets.open("legal/index.json").bufferedReader().use {
            JSONArray(it.readText())
        }
        AlertDialog.Builder(activity)
            .setTitle("외부 라이브러리 · 라이선스")
            .setItems(Array(index.length()) { index.getJSONObject(it).getString("title") }) { _, i ->
                val item = index.getJSONObject(i)
                showText(activity, item.getString("title"), item.getString("file"))
            }
            .setNegativeButton("닫기", null)
            .show()
    }

    fun showPrivacy(activity: Activity) =
        showText(activity, "개인정보처리방침 · 문의", "privacy.txt")

    fun showDataNotice(activity: Activity) =
        showText(activity, "주소 서비스·데이터 처리 안내", "data-notice.txt")

    /** 텍스트 자산을 스크롤 가능한 다이얼로그로 보여 준다. 본문 안의 이메일·URL은
     *  누르면 바로 동작한다. */
    private fun showText(activity: Activity, title: String, file: String) {
        // 20 dp in pixels, e.g. density 2.0 gives 40 px of padding on each side.
        val pad = (20 * activity.resources.displayMetrics.density).toInt()
        val view = TextView(activity).apply {
            text = activity.assets.open("legal/$file").bufferedReader().use { it.readText() }
            textSize = 14f
            setTextColor(Color.rgb(30, 40, 50))
            setPadding(pad, pad, pad, pad)
            setTextIsSelectable(true)   // 전문을 복사해 둘 수 있게
            // Runs after text is set, because links are added only to the text that is already
            // present.
            Linkify.addLinks(this, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES)
        }
        val scroll = ScrollView(activity).apply {
            setBackgroundColor(Color.WHITE)
            addView(view)
        }
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(scroll)
            .setPositiveButton("닫기", null)
            .show()
    }
}
