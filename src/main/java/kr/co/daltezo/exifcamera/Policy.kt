/*
 * Groups stateless helpers: shortening Korean province names, checking coordinates, building the
 * address line from a record and options, making an output filename, parsing date text and judging
 * whether a location fix is recent and precise.
 */
package kr.co.daltezo.exifcamera

import java.text.SimpleDateFormat
import java.util.Locale

object Policy {
    /**
     * An exact table match wins first. Otherwise names ending in 광역시 and the six listed bare names
     * get 시, and anything else, including empty text, is returned unchanged.
     */
    fun shortProvince(province: String): String = mapOf(
        "서울" to "서울시", "서울특별시" to "서울시",
        "세종" to "세종시", "세종특별자치시" to "세종시",
        "강원" to "강원도", "강원특별자치도" to "강원도",
        "전북" to "전북도", "전북특별자치도" to "전북도",
        "제주" to "제주도", "제주특별자치도" to "제주도"
    )[province] ?: when {
        // For example, 부산광역시 becomes 부산시.
        province.endsWith("광역시") -> "${province.removeSuffix("광역시")}시"
        province in listOf("부산", "대구", "인천", "광주", "대전", "울산") -> "${province}시"
        else -> province
    }

    /**
     * NaN and infinities fail isFinite before the range checks.
     */
    fun validGps(lat: Double?, lon: Double?): Boolean =
        lat != null && lon != null && lat.isFinite() && lon.isFinite() && lat in -90.0..90.0 && lon in -180.0..180.0

    fun address(record: Record, options: Options): String {
        // Invalid coordinates suppress the address even when address data exists.
        if (!validGps(record.lat, record.lon) || !options.showAddress) return ""
        // The chosen form falls back to the other when null.
        val address = if (options.roadAddress) record.address?.road ?: record.address?.lot else record.address?.lot ?: record.address?.road
        // Blank parts are dropped, so spaces never double. If both forms are null, the result is
        // empty.
        return listOf(
            if (options.province) if (options.shortNames) shortProvince(address?.province.orEmpty()) else address?.province.orEmpty() else "",
            if (options.city) address?.city.orEmpty() else "",
            if (options.district) address?.district.orEmpty() else "",
            if (options.road) address?.road.orEmpty() else "",
            if (options.number) address?.number.orEmpty() else "",
            if (options.postcode) address?.postcode.orEmpty() else ""
        ).filter { it.isNotBlank() }.joinToString(" ")
    }

    /**
     * The last extension is dropped, or the whole name is kept if it has no dot. Reserved
     * characters become _ and the base is capped at 120 chars, so a:b.jpg gives a_b_exif.jpg.
     */
    fun filename(name: String): String =
        "${name.substringBeforeLast('.', name).map { if (it in "\\/:*?\"<>|") '_' else it }.joinToString("").take(120)}_exif.jpg"

    /**
     * Non-lenient parsing rejects fields such as month 13. The result is epoch millis in the
     * default time zone.
     */
    fun date(text: String?): Long? = try {
        if (text.isNullOrBlank()) null else SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
            .apply { isLenient = false }.parse(text)?.time
    } catch (e: Exception) {
        null
    }

    /**
     * A negative age or an accuracy above 100 is not fresh.
     */
    fun fresh(ageMillis: Long, accuracy: Float): Boolean = ageMillis in 0..30_000 && accuracy in 0f..100f
}
