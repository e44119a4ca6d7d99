/*
 * Immutable set of stamp and output settings with defaults. Policy.address reads showAddress,
 * roadAddress, shortNames and the per-part switches from province to postcode to decide which
 * address parts to print and in what form.
 */
package kr.co.daltezo.exifcamera

import android.graphics.Color

/**
 * Being a data class, two instances holding the same values compare equal.
 */
data class Options(
    val stampX: Float = 0f, val stampY: Float = 1f, val stampScale: Float = 1f,
    val color: Int = Color.WHITE,
    val font: Float = 7f, val outline: Boolean = true,
    val background: Boolean = true, val opacity: Int = 55,
    val backgroundColor: Int = Color.rgb(12, 20, 22),
    val showDate: Boolean = true, val showTime: Boolean = true,
    val showAddress: Boolean = true, val showGps: Boolean = false,
    val oneLine: Boolean = true, val shortNames: Boolean = true,
    val roadAddress: Boolean = true, val province: Boolean = true,
    val city: Boolean = true, val district: Boolean = false,
    val road: Boolean = true, val number: Boolean = true,
    val postcode: Boolean = false,
    val keepOriginal: Boolean = false, val resize: Int = 0,
    val site: String = "", val work: String = "",
    val company: String = "", val logo: String = "",
)
