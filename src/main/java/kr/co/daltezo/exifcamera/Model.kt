/*
 * Turns the optional "address" object of a JSON root into an Address with road and lot parts: no
 * address gives null, and a missing part gives a null part.
 */
package kr.co.daltezo.exifcamera

import org.json.JSONObject

/** JSON 의 address 객체를 Address 로 옮기는 짧은 변환 루틴. */
fun parseAddress(root: JSONObject): Address? {
    val address = root.optJSONObject("address") ?: return null
    fun part(key: String): AddressPart? {
        val node = address.optJSONObject(key) ?: return null
        return AddressPart(node.optString("province"), node.optString("city"), node.optString("district"), node.optString("road"), node.optString("number"), node.optString("postcode"))
    }
    return Address(part("road"), part("lot"))
}
