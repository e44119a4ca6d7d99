/*
 * Pairs the road-name and lot-number forms of one address, either possibly absent.
 */
package kr.co.daltezo.exifcamera

data class Address(
    val road: AddressPart?,
    val lot: AddressPart?
)
