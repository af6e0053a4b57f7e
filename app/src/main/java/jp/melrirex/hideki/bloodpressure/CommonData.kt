/*
 * Holds shared constants: three identifier strings, plus the label widths, date label height and
 * side margin used to lay out the graph.
 */
package jp.melrirex.hideki.bloodpressure

class CommonData {
    companion object {
        const val appID = ""
        const val bannerId = ""
        const val interstitialID = ""

        // グラフについての数値
        const val leftSpace = 50  // 左ラベルの幅
        const val rightSpace = 60   // 右ラベルの幅
        const val dateLabelHeight = 35  // 日付ラベルの高さ
        const val graphSpace = 33F     // 左右の余白

    }
}
