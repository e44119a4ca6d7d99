/*
 * Reads every camera and stamp setting from one private preferences file into an Options value,
 * using a fixed default for each missing key. Only the font size is checked: an unusable stored
 * value is overwritten with 7 before it is returned.
 */
package kr.co.daltezo.exifcamera

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color

class Prefs(context: Context) {
    val p: SharedPreferences = context.getSharedPreferences("camera-v1", Context.MODE_PRIVATE)

    /**
     * Builds a fresh Options on each call, so it reflects the values stored at that moment;
     * orEmpty turns any null string into an empty one.
     */
    fun options() = Options(
        color = p.getInt("color", Color.WHITE),
        font = commonFont(),
        outline = p.getBoolean("outline", true),
        background = p.getBoolean("background", true),
        opacity = p.getInt("opacity", 55),
        backgroundColor = p.getInt("backgroundColor", Color.rgb(12, 20, 22)),
        showDate = p.getBoolean("showDate", true),
        showTime = p.getBoolean("showTime", true),
        showAddress = p.getBoolean("showAddress", true),
        showGps = p.getBoolean("showGps", false),
        oneLine = p.getBoolean("oneLine", true),
        shortNames = p.getBoolean("shortNames", true),
        roadAddress = p.getBoolean("roadAddress", true),
        province = p.getBoolean("province", true),
        city = p.getBoolean("city", true),
        district = p.getBoolean("district", false),
        road = p.getBoolean("road", true),
        number = p.getBoolean("number", true),
        postcode = p.getBoolean("postcode", false),
        keepOriginal = p.getBoolean("keepOriginal", false),
        resize = p.getInt("resize", 0),
        site = p.getString("site", "").orEmpty(),
        work = p.getString("work", "").orEmpty(),
        company = p.getString("company", "").orEmpty(),
        logo = p.getString("logo", "").orEmpty()
    )

    private fun commonFont(): Float {
        val value = p.getFloat("font", 7f)
        // A stored 9.5 fails the whole-number test and 13 fails the 7..12 range, so both become 7.
        if (!value.isFinite() || value !in 7f..12f || value != value.toInt().toFloat()) {
            // Saving the repaired value means the bad one is not read again.
            p.edit().putFloat("font", 7f).apply()
            return 7f
        }
        return value
    }
}
