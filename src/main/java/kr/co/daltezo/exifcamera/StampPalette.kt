/*
 * Holds the preset text and background colour pairs and steps a stamp through them. next puts the
 * user's common colours at the front of the cycle, then the presets, and returns the entry after
 * the one matching the current colours.
 */
package kr.co.daltezo.exifcamera

import android.graphics.Color

object StampPalette {
    data class Style(val name: String, val text: Int, val background: Int)

    val styles = listOf(
        Style("흰색 · 차콜", Color.WHITE, Color.rgb(12, 20, 22)),
        Style("검정 · 아이보리", Color.rgb(25, 32, 40), Color.rgb(247, 242, 229)),
        Style("주황 · 네이비", Color.rgb(255, 180, 92), Color.rgb(25, 39, 59)),
        Style("파랑 · 연한 블루", Color.rgb(28, 65, 107), Color.rgb(222, 237, 250)),
        Style("흰색 · 딥 그린", Color.WHITE, Color.rgb(25, 64, 55)),
        Style("흰색 · 버건디", Color.WHITE, Color.rgb(82, 39, 51)),
        Style("흰색 · 슬레이트", Color.WHITE, Color.rgb(52, 65, 81)),
    )

    fun next(current: Options, common: Options): Options {
        val cycle = (listOf(Style("공통 설정", common.color, common.backgroundColor)) + styles)
            .distinctBy { it.text to it.background }
        val index = cycle.indexOfFirst {
            it.text == current.color && it.background == current.backgroundColor
        }
        /**
         * If the current colours match no entry, index is -1 and the result is entry 0, the common
         * colours.
         */
        val selected = cycle[(index + 1).mod(cycle.size)]
        return current.copy(
            color = selected.text,
            background = true,
            backgroundColor = selected.background,
        )
    }
}
