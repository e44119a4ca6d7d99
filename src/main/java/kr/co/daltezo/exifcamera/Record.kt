/*
 * Holds one capture's time, optional coordinates, address and source label.
 */
package kr.co.daltezo.exifcamera

data class Record(
    val time: Long?,
    val lat: Double? = null,
    val lon: Double? = null,
    val address: Address? = null,
    val source: String = "촬영 위치"
)
