/*
 * Follows a simulated GPS fix through the activity to the live stamp, the status line and the EXIF
 * and XMP of a shot, then pins the pure rules behind it. The end-to-end tests use fix(), which
 * waits for the worker and the main looper, so the lookup against AddressServer has answered
 * before anything is read.
 */
package kr.co.daltezo.exifcamera

import androidx.exifinterface.media.ExifInterface
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LocationTest {
    @Test
    fun aFreshFixPutsItsAddressOnTheLiveStampAndIntoThePhoto() {
        val activity = Host.start()
        // This point lies about 22 m from AddressServer's first place, inside its 5 km reach, so
        // the lookup answers 200.
        activity.fix(37.5665, 126.9780)
        val live = activity.stamp().record
        assertEquals(37.5665, live.lat!!, 1e-9)
        assertEquals("서울시 세종대로 110", Policy.address(live, activity.stamp().options))
        val exif = activity.exif(activity.shoot().single().uri)
        assertEquals(37.5665, exif.latLong!![0], 1e-4)
        assertEquals(126.9780, exif.latLong!![1], 1e-4)
        val xmp = exif.getAttribute(ExifInterface.TAG_XMP)!!
        // The address must appear as decimal character references, one per character, so 서 is
        // written &#49436;.
        assertTrue(xmp.contains("서울시 세종대로 110".map { "&#${it.code};" }.joinToString("")))
    }

    @Test
    fun staleOrInaccurateFixesChangeNothing() {
        val activity = Host.start()
        // An age of 60 s exceeds the 30 000 ms limit, and 500 m exceeds the 100 m accuracy limit,
        // so neither fix is used.
        activity.fix(37.5665, 126.9780, ageMillis = 60_000)
        activity.fix(37.5665, 126.9780, accuracy = 500f)
        assertNull(activity.stamp().record.lat)
        assertEquals("", activity.status())
    }

    @Test
    fun aFailedLookupLeavesTheStampWithoutAddressAndTellsTheUser() {
        val activity = Host.start()
        // No place lies within 5 km of this point, so the server answers 404, yet the coordinates
        // are kept.
        activity.fix(33.0, 140.0)
        assertEquals("주소 조회 실패 (404)", activity.status())
        assertNull(activity.stamp().record.address)
        assertEquals(33.0, activity.stamp().record.lat!!, 1e-9)
    }

    @Test
    fun freshAndValidGpsRules() {
        // Both limits are inclusive, and a negative age or NaN accuracy fails.
        assertTrue(Policy.fresh(0, 0f))
        assertTrue(Policy.fresh(30_000, 100f))
        assertFalse(Policy.fresh(30_001, 5f))
        assertFalse(Policy.fresh(-1, 5f))
        assertFalse(Policy.fresh(1_000, 100.5f))
        assertFalse(Policy.fresh(1_000, Float.NaN))
        assertTrue(Policy.validGps(-90.0, 180.0))
        assertFalse(Policy.validGps(null, 127.0))
        assertFalse(Policy.validGps(90.1, 127.0))
        assertFalse(Policy.validGps(37.0, -180.1))
        assertFalse(Policy.validGps(Double.NaN, 127.0))
    }

    @Test
    fun addressPrefersItsKindFallsBackAndDropsPartsSwitchedOff() {
        val road = AddressPart("서울특별시", "", "중구", "세종대로", "110", "04524")
        val lot = AddressPart("서울특별시", "", "중구", "태평로1가", "31", "04524")
        val record = Record(0, 37.5, 127.0, Address(road, lot))
        // The defaults pick the road part, shorten the province and leave out district and
        // postcode.
        assertEquals("서울시 세종대로 110", Policy.address(record, Options()))
        assertEquals("서울특별시 중구 태평로1가 31 04524", Policy.address(record, Options(roadAddress = false, shortNames = false, district = true, postcode = true)))
        assertEquals("서울시 태평로1가 31", Policy.address(record.copy(address = Address(null, lot)), Options()))
        // Having no parts left, switching the address off, or having no latitude each gives an
        // empty string.
        assertEquals("", Policy.address(record, Options(province = false, city = false, road = false, number = false)))
        assertEquals("", Policy.address(record, Options(showAddress = false)))
        assertEquals("", Policy.address(record.copy(lat = null), Options()))
        assertEquals(
            listOf("서울시", "부산시", "대구시", "세종시", "제주도", "경기도"),
            listOf("서울특별시", "부산광역시", "대구", "세종", "제주특별자치도", "경기도").map(Policy::shortProvince),
        )
    }

    @Test
    fun parseAddressLeavesMissingPartsNullAndMissingKeysEmpty() {
        // Keys missing inside a part become empty strings, a missing part is null, and a reply
        // with no address object gives null.
        val parsed = parseAddress(JSONObject("""{"address":{"road":{"province":"경기도","road":"효원로"}}}"""))!!
        assertEquals(AddressPart(province = "경기도", road = "효원로"), parsed.road)
        assertNull(parsed.lot)
        assertNull(parseAddress(JSONObject("{}")))
    }
}
