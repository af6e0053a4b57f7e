/*
 * Draws a blood-pressure line chart from a list of Pressure records and a MyData holding the date
 * range, value range, width and grid levels, both passed in through the setters. onDraw computes
 * the vertical scale, then draws the frame, grid lines and date labels, then plots up to four
 * series. Each series is switched on or off by a boolean in the BloodPressure SharedPreferences.
 * Horizontal position is 33 px per day from MyData.startDate, starting at x = 50, and lowValue
 * maps onto the bottom line.
 */
package jp.melrirex.hideki.bloodpressure

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import java.util.Calendar
import java.util.Date

class MainGraphView : View {
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context)
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }
    constructor(context: Context) : super(context) {
        init(context)
    }

    /**
     * Read on every draw to decide which series writeData plots; all four keys default to true
     * when unset.
     */
    private lateinit var sp: SharedPreferences

    private fun init(context: Context) {
        sp = context.getSharedPreferences("BloodPressure", Context.MODE_PRIVATE)
    }

    private var mPressureList: List<Pressure> = listOf()
    fun setPressureList(list: List<Pressure>) {
        mPressureList = list
    }
    /**
     * Zero value range and null dates until setMyData is called, so calcHeight falls back to one
     * pixel per unit.
     */
    private var mData = MyData(null,null,0,0,0, mutableListOf())
    fun setMyData(data: MyData) {
        mData = data
    }

    override fun onDraw(canvas: Canvas) {

        super.onDraw(canvas)

        // Order matters: calcHeight fills graphHeight, underLine and lineSpace for both later
        // calls, and writeFrame assigns listData, which writeData reads.
        calcHeight()
        writeFrame(canvas)

        writeData(canvas)

    }

    private var graphHeight = 0f
    private var underLine = 0f
    private var lineSpace = 0f
    /**
     * Example: if graphHeight is 400 px, highValue 180 and lowValue 60, lineSpace is 400 / 120 ≈
     * 3.33 px per unit, so a reading of 120 sits 200 px above underLine.
     */
    private fun calcHeight() {
        graphHeight = height - CommonData.dateLabelHeight - 10f  // height はグラフ全体の縦の長さ、35は日付の長さ、10は画面の上端からの空き。
        underLine = height - CommonData.dateLabelHeight.toFloat()   // graphHeight はグラフ本体であって数字の部分以外の縦の長さ,10は画面上端からの空き幅。underLineは下辺の線の位置（ｙ座標）。
        if (mData.highValue == mData.lowValue) {
            lineSpace = 1f   // highValue と lowValue が等しい場合のゼロ除算を避ける。
        } else {
            lineSpace = graphHeight / (mData.highValue - mData.lowValue)
        }
    }

    private lateinit var listData: List<Pressure>
    private fun writeFrame(canvas: Canvas) {

        val paint = Paint()
        paint.strokeWidth = 3f
        paint.style = Paint.Style.FILL

        paint.color = resources.getColor(R.color.graph_frame_color, context.theme)

        // 一番下の横線
        canvas.drawLine(0f, (height - CommonData.dateLabelHeight).toFloat(), mData.graphWidth.toFloat(), (height - CommonData.dateLabelHeight).toFloat(), paint)

        // 中間のラインを描く
        println(mData.horizontalLine)
        for (h in mData.horizontalLine) {
            paint.color = resources.getColor(R.color.graph_line_color, context.theme)
            val y = underLine - (h - mData.lowValue) * lineSpace
            // Grid levels use the same scale as the data points, so a level equal to lowValue
            // lands on underLine; any level within 5 px of it is skipped because the frame line
            // already covers it.
            if (y > underLine- 5) continue  // graph_area の一番下（underLine 距離の）には描かない。
            canvas.drawLine(0f, y, mData.graphWidth.toFloat(), y, paint)
        }

        if (mPressureList.isNotEmpty()) {
            // This reversed copy is shared with printDate and writeData, and x only moves right
            // while dates ascend in this order. It stays unassigned for an empty list, which the
            // early return in writeData guards.
            listData = mPressureList.reversed()
            printDate(canvas)
        }

    }


    private fun writeData(canvas: Canvas) {



        if (mPressureList.isEmpty()) return

        // Same 50 px offset as the first date label, so a reading dated on startDate lines up with
        // the first vertical line.
        val startXPoint = 50f
        var startXPt = startXPoint
        var startDate = Date()
        var lastXPt = 0f  // 直前のデータのX座標
        var lastYPt = 0f    // 直前のデータのY座標

        val paint = Paint()
        paint.style = Paint.Style.FILL
        paint.strokeWidth = 3f


        // Each of the four blocks repeats the same walk for one field, first resetting the x
        // cursor, the previous point and startDate so that series share no positions.
        if (sp.getBoolean("asaPressureMax", true)) {
            paint.color = resources.getColor(R.color.line_blue_color, context.theme)
            mData.startDate?.let { startDate = it }
            startXPt = startXPoint
            lastXPt = 0f
            lastYPt = 0f
            for (data in listData) {
                // A zero reading counts as missing: no point is drawn, and because lastXPt keeps
                // the previous point, the line joins straight to the next non-zero reading.
                if (data.press_asa_max == 0) continue

                // Days are counted from the last plotted reading rather than the chart start, so
                // skipped entries still add their gap. Example: a first reading two days after
                // startDate gives x = 50 + 2 × 33 = 116.
                startXPt += calcDays(startDate, data.date) * 33f
                val end =
                    (data.press_asa_max - mData.lowValue) * lineSpace

                canvas.drawCircle(startXPt, underLine - end, 8f, paint)

                // データの座標間線を書く
                if (lastXPt > 0) {
                    // lastXPt is 0 only before this series' first point, since plotted x values
                    // start at 50.
                    canvas.drawLine(lastXPt, lastYPt, startXPt, underLine - end, paint)
                }
                lastXPt = startXPt
                lastYPt = underLine - end

                startDate = data.date
            }
        }

        if (sp.getBoolean("asaPressureMin", true)) {
            paint.color = resources.getColor(R.color.line_blue_color, context.theme)
            mData.startDate?.let { startDate = it }
            startXPt = startXPoint
            lastXPt = 0f
            lastYPt = 0f
            for (data in listData) {
                if (data.press_asa_min == 0) continue

                startXPt += calcDays(startDate, data.date) * 33f
                val end =
                    (data.press_asa_min - mData.lowValue) * lineSpace

                canvas.drawCircle(startXPt, underLine - end, 8f, paint)

                // データの座標間線を書く
                if (lastXPt > 0) {
                    canvas.drawLine(lastXPt, lastYPt, startXPt, underLine - end, paint)
                }
                lastXPt = startXPt
                lastYPt = underLine - end

                startDate = data.date
            }
        }

        if (sp.getBoolean("yoruPressureMax", true)) {
            paint.color = resources.getColor(R.color.line_red_color, context.theme)
            mData.startDate?.let { startDate = it }
            startXPt = startXPoint
            lastXPt = 0f
            lastYPt = 0f
            for (data in listData) {
                if (data.press_yuu_max == 0) continue

                startXPt += calcDays(startDate, data.date) * 33f
                val end =
                    (data.press_yuu_max - mData.lowValue) * lineSpace

                canvas.drawCircle(startXPt,underLine - end, 8f, paint)

                if (lastXPt > 0) { // 最初のデータ以外は線を書く
                    canvas.drawLine(lastXPt, lastYPt, startXPt, underLine - end, paint)
                }
                lastXPt = startXPt
                lastYPt = underLine - end

                startDate = data.date
            }
        }

        if (sp.getBoolean("yoruPressureMin", true)) {
            paint.color = resources.getColor(R.color.line_red_color, context.theme)
            mData.startDate?.let { startDate = it }
            startXPt = startXPoint
            lastXPt = 0f
            lastYPt = 0f
            for (data in listData) {
                if (data.press_yuu_min == 0) continue

                startXPt += calcDays(startDate, data.date) * 33f
                val end =
                    (data.press_yuu_min - mData.lowValue) * lineSpace

                canvas.drawCircle(startXPt,underLine - end, 8f, paint)

                if (lastXPt > 0) { // 最初のデータ以外は線を書く
                    canvas.drawLine(lastXPt, lastYPt, startXPt, underLine - end, paint)
                }
                lastXPt = startXPt
                lastYPt = underLine - end

                startDate = data.date
            }
        }


    }

    /**
     * Writes the first reading's month/day at x = 50 with a vertical line, then steps from
     * MyData.startDate to endDate, adding a line and label at each 1st, 10th and 20th.
     */
    private fun printDate(canvas: Canvas) {
        var x = 50f
        val y = underLine + 28

        // 血圧データの先頭の日付を表示する。
        val calendar = Calendar.getInstance()
        calendar.time = listData.first().date
        val month = calendar.get(Calendar.MONTH) + 1
        val day = calendar.get(Calendar.DATE)
        val paint = Paint()
        paint.color = Color.BLACK
        paint.style = Paint.Style.FILL_AND_STROKE
        paint.textSize = 30f
        val str = String.format("%d/%d", month, day)
        canvas.drawText(str, x, y, paint)

        // 縦線を描く
        val linePaint = Paint()
        linePaint.color = resources.getColor(R.color.graph_line_color, context.theme)
        linePaint.style = Paint.Style.FILL
        linePaint.strokeWidth = 3f
        // 最初の日付の位置に縦線を引く
        canvas.drawLine(x, 0f, x, underLine, linePaint)

        // lastDate is the tick being computed and pointDate the previous one, so each pass moves x
        // by the days between consecutive ticks.
        var lastDate = mData.startDate!!
        var pointDate = mData.startDate!!
        // endDate に達するまで日付を進めながら線を書いている
        while (mData.endDate!! > lastDate) {

            val cal = Calendar.getInstance()
            cal.time = lastDate

            // pDate は、20日、10日または1日の日付になるように日付のみを変更する。これで10日 20日 1日 に線が引かれます。
            val pDate: Calendar = Calendar.getInstance()
            pDate.set(Calendar.YEAR, cal[Calendar.YEAR]) //年
            pDate.set(Calendar.MONTH, cal[Calendar.MONTH]) //月

            // The next tick after a given day is chosen like this: days 1 to 9 go to the 10th, 10
            // to 19 to the 20th, and the 20th or later to the 1st of the following month. Example:
            // from the 25th of December the tick is the 1st of January of the next year.
            if (cal.get(Calendar.DATE) >= 20) {
                pDate.set(Calendar.DATE, 1) //日
                // December rolls over to January of the next year.
                if (pDate.get(Calendar.MONTH) < Calendar.DECEMBER) {
                    pDate.add(Calendar.MONTH, 1)
                } else {
                    pDate.add(Calendar.YEAR, 1)                // 年を追加
                    pDate.set(Calendar.MONTH, Calendar.JANUARY)
                }
                lastDate = pDate.time
            } else if (cal.get(Calendar.DATE) >= 10) {
                pDate.set(Calendar.DATE, 20) //日
                lastDate = pDate.time
            } else if (cal.get(Calendar.DATE) >= 1) {
                pDate.set(Calendar.DATE, 10) //日
                lastDate = pDate.time
            }

            val days = calcDays(pointDate, lastDate)
            x += (days * 33)
            // Ticks left of x = 120 get no label or line, so they cannot overlap the first label
            // at x = 50. pointDate still advances, so later x values stay correct.
            if (x < 120) {
                pointDate = lastDate

                continue
            }
            // Calendar months are zero-based, hence the increment before formatting.
            var month2 = pDate.get(Calendar.MONTH)
            month2++
            val day2 = pDate.get(Calendar.DATE)
            val str2 = String.format("%d/%d", month2, day2)
            canvas.drawText(str2,x, y, paint)

            canvas.drawLine(x, 0f, x, underLine, linePaint)

            pointDate = lastDate

        }
    }

    //日付差(int日数)を取得するメソッドです。
    private fun calcDays(start: Date, current: Date): Int {
        // Whole days come from truncating division of the millisecond difference. 36 hours gives
        // 1, and a current earlier than start gives a negative count, which moves x left.
        val difSec = (current.time - start.time) / 1000
        val difDays = difSec / (60 * 60 * 24) // 秒差を日数に変換
        return difDays.toInt()
    }

}
