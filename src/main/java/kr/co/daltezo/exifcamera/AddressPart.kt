/*
 * Holds the components of one address form, each defaulting to an empty string.
 */
package kr.co.daltezo.exifcamera

data class AddressPart(
    val province: String = "",
    val city: String = "",
    val district: String = "",
    val road: String = "",
    val number: String = "",
    val postcode: String = ""
)
