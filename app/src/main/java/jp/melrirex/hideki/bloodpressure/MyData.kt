/*
 * Chart settings MainGraphView draws from: date range, pixel width, value range and grid-line
 * levels.
 */
package jp.melrirex.hideki.bloodpressure

import java.util.Date

data class MyData(
    var startDate: Date?,    // ポイントされるデータの開始
    var endDate: Date?,      // ポイントされるデータの終了
    var graphWidth: Int,     // ポイントされるグラフの幅
    var lowValue: Int,
    var highValue: Int,
    var horizontalLine: List<Int>
)
