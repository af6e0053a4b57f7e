/*
 * Draws the left axis of a blood pressure graph: a vertical frame line at the view's right edge
 * and a number for each value in the MyData horizontalLine list. setMyData swaps in the data that
 * the next onDraw reads. The vertical scale spreads highValue minus lowValue over the height above
 * CommonData.dateLabelHeight.
 */
package jp.melrirex.hideki.bloodpressure

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import java.util.ArrayList

class LeftGraphView : View {
    // 変数の宣言
    private var mData = MyData(null, null, 0, 0, 0, ArrayList())
    private val framePaint = Paint()
    private val labelPaint = Paint()
    private var graphHeight: Float = 0f
    private var underLine: Float = 0f
    private var lineSpace: Float = 0f

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)


    /******* MyDataを受け取るメソッド *******/
    fun setMyData(data: MyData) {
        mData = data
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // 基準となる数値を取得する
        graphHeight = (height - CommonData.dateLabelHeight - 10).toFloat()    // グラフの描画領域の高さ
            //グラフの基準線は、描画領域の高さから日付ラベルの高さを引いた数字
        underLine = (height - CommonData.dateLabelHeight).toFloat()

        // 「血圧差」を求める
        val pressureRange = mData.highValue - mData.lowValue
            //最大値、最少値の範囲を求めて、範囲が0なら1、範囲があるなら「1高さあたりの血圧」
        lineSpace = if (pressureRange == 0) {
            // When high and low are equal, 1 keeps lineSpace finite instead of dividing by a zero
            // range.
            1f
        } else {
            // Pixels per unit of pressure; for example, a 400 px area and a range of 100 give 4.
            graphHeight / pressureRange
        }

        // 縦の線を引く
        framePaint.strokeWidth = 3f
        framePaint.color = resources.getColor(R.color.graph_frame_color, context.theme)
        // (始点のx座標, 始点のy座標, 終点のx座標, 終点のy座標, ペイント)
            //日付ラベルの上端まで垂直の線を引く
        canvas.drawLine(width - 3f, 0f, width - 3f, (height - CommonData.dateLabelHeight).toFloat(), framePaint)

        // 血圧ラベルの色・線種と文字サイズ
        labelPaint.color = Color.BLACK
        labelPaint.style = Paint.Style.FILL_AND_STROKE
        labelPaint.textSize = 30f
        var labelTop: Float

        // Each label's baseline sits 9 px below its line's height. With underLine 500, lowValue
        // 60, lineSpace 4 and value 100, that gives 349.
        for (lineValue in mData.horizontalLine) {
                //グラフの線の位置
            labelTop = underLine - ((lineValue - mData.lowValue) * lineSpace) + 9
                //日付ラベルに被るようならラベルを描かない
            if (labelTop > underLine - 5) {
                // Skips labels whose baseline would land within 5 px of underLine, above the date
                // labels.
                continue
            }
                //血圧ラベルの位置
            if (lineValue < 100) {
                // Values below 100 have fewer digits, so they start further right to line up with
                // the three-digit labels.
                canvas.drawText(lineValue.toString(), 19f, labelTop, labelPaint)
            } else {
                canvas.drawText(lineValue.toString(), 2f, labelTop, labelPaint)
            }
        }
    }
}
