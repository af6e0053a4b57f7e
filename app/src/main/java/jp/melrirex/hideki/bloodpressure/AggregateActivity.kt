/*
 * Shows blood pressure and pulse averages over the 30 days ending yesterday, split into morning,
 * evening and combined sections. onCreate runs calcController once. That call loads rows into
 * listData and sets startDate and endDate, and each display method then reads those fields.
 * getRangeData must therefore run first, because the lateinit dates are unset until it does.
 * onStart only refreshes the title with today's date, so the figures stay as loaded at creation.
 */
package jp.melrirex.hideki.bloodpressure

import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.Calendar
import java.util.Date

class AggregateActivity : AppCompatActivity() {

    /**
     * Rows returned for the date range. It is empty until getRangeData fills it, and every display
     * method reads it.
     */
    private var listData = listOf<Pressure>()

    /**
     * Both bounds are set only in getRangeData; reading either one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var startDate: Date
    private lateinit var endDate: Date

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_aggregate)

        val backButton = findViewById<ImageButton>(R.id.back_button_aggregate)
        backButton.setOnClickListener { finish() }

        // Runs once per creation, so coming back to this screen through onStart does not reload
        // the averages.
        calcController()
    }

    override fun onStart() {
        super.onStart()

        val titleDate = findViewById<TextView>(R.id.title_date_aggregate)
        titleDate.text = DateFormatter(Date()).getDateString()
    }

    private fun calcController() {
        // The order matters: the later steps read listData, startDate and endDate, which this call
        // sets.
        getRangeData()
        getKikanDate()
        asaAverage()
        yoruAverage()
        allAverage()
    }

    private fun getRangeData() {

        // 基準日を取得
        val cale = Calendar.getInstance()
        // 初期化
        cale.time = InputDataActivity().justDate(Date())
        // 1日前に設定
        cale.add(Calendar.DATE, -1)

        // endDate is the day before the base date. If that is the 31st, startDate below becomes
        // the 2nd, a span of 30 calendar days counting both ends.
        endDate = cale.time

        val cals = Calendar.getInstance()
        cals.time = endDate
        cals.add(Calendar.DATE, -29)
        startDate = cals.time

        val db = PressureDatabase.getInstance(this)
        val pressureDao = db.pressureDao()
        // The result replaces listData entirely. No rows leaves it empty, which the display
        // methods show as zero readings.
        listData = pressureDao.getRangeData(startDate, endDate)
    }

    private fun getKikanDate() {
        //カレンダーインスタンスを取得
        val cal = Calendar.getInstance()
        //カレンダーに日付をセット
        cal.time = startDate
        // Calendar.MONTH is zero-based, hence the +1, so January shows as 1.
        val mStartMonth = cal.get(Calendar.MONTH) + 1
        val mStartDay = cal.get(Calendar.DATE)

        cal.time = endDate
        val mEndMonth = cal.get(Calendar.MONTH) + 1
        val mEndDay = cal.get(Calendar.DATE)

        val aggKikan = findViewById<TextView>(R.id.agg_kikan)

        var myText = ""
        // For example, a start of March 2 and an end of March 31 produce 3月2日〜3月31日.
        val startDateText = String.format("%d月%d日", mStartMonth, mStartDay)
        myText = startDateText
        val endDateText = String.format("%d月%d日", mEndMonth, mEndDay)
        myText += "〜" + endDateText
        aggKikan.text = myText

        val aggNissuu = findViewById<TextView>(R.id.agg_nissuu)

        // The count shown is listData.size, the number of rows returned, whatever readings they
        // hold.
        if (listData.isEmpty()) {
            myText = "0日"
        } else {
            myText = String.format("%d日", listData.size)
        }
        aggNissuu.text = myText

    }

    /**
     * Averages the morning readings. count is the number of rows with a positive morning systolic
     * value, and all three sums are divided by it. Pulse pressure is systolic minus diastolic, and
     * mean arterial pressure is diastolic plus a third of that. For example, averages of 130 and
     * 85 give 45.0 and 100.0.
     */
    private fun asaAverage() {
        val view1: TextView = findViewById(R.id.agg_asa_max)
        val view2: TextView = findViewById(R.id.agg_asa_min)
        val view3: TextView = findViewById(R.id.agg_asa_pulse)
        val view4: TextView = findViewById(R.id.agg_asa_pp)
        val view5: TextView = findViewById(R.id.agg_asa_map)

        var maxAverage: Float
        var minAverage: Float
        var pulseAverage: Float
        var count = 0

        if (listData.isNotEmpty()) {
            var maxSum = 0f
            var minSum = 0f
            var pulseSum = 0f

            for (item in listData) {
                if (item.press_asa_max > 0) {
                    count++
                }
                maxSum += item.press_asa_max.toFloat()
                minSum += item.press_asa_min.toFloat()
                pulseSum += item.pulse_asa.toFloat()
            }

            // This guard keeps the divisions from running with count at 0. In that case the
            // placeholders below are shown instead.
            if (count > 0) {
                maxAverage = maxSum / count
                minAverage = minSum / count
                pulseAverage = pulseSum / count
                val ppAverage = maxAverage - minAverage
                val mapAverage = minAverage + (ppAverage / 3)

                view1.text = String.format("%.1f mmHg (測定%d回)", maxAverage, count)
                view2.text = String.format("%.1f mmHg (測定%d回)", minAverage, count)
                view3.text = String.format("%.1f 拍/分 (測定%d回)", pulseAverage, count)
                view4.text = String.format("%.1f mmHg (測定%d回)", ppAverage, count)
                view5.text = String.format("%.1f mmHg (測定%d回)", mapAverage, count)
            }
        }

        // Runs after the averaging block, so this one condition covers both an empty list and rows
        // that have no positive morning systolic value.
        if (listData.isEmpty() || count == 0) {
            view1.text = "mmHg (測定0回)"
            view2.text = "mmHg (測定0回)"
            view3.text = "拍/分 (測定0回)"
            view4.text = "mmHg (測定0回)"
            view5.text = "mmHg (測定0回)"
        }
    }

    /**
     * Same calculation as asaAverage, but on press_yuu_max, press_yuu_min and pulse_yuu, writing
     * to the agg_yoru views.
     */
    private fun yoruAverage() {
        val view1: TextView = findViewById(R.id.agg_yoru_max)
        val view2: TextView = findViewById(R.id.agg_yoru_min)
        val view3: TextView = findViewById(R.id.agg_yoru_pulse)
        val view4: TextView = findViewById(R.id.agg_yoru_pp)
        val view5: TextView = findViewById(R.id.agg_yoru_map)

        var maxAverage: Float
        var minAverage: Float
        var pulseAverage: Float
        var count = 0

        if (listData.isNotEmpty()) {
            var maxSum = 0f
            var minSum = 0f
            var pulseSum = 0f

            for (item in listData) {
                if (item.press_yuu_max > 0) {
                    count++
                }
                maxSum += item.press_yuu_max.toFloat()
                minSum += item.press_yuu_min.toFloat()
                pulseSum += item.pulse_yuu.toFloat()
            }

            // Skipped when count is 0, which leaves the placeholder block below to fill the views.
            if (count > 0) {
                maxAverage = maxSum / count
                minAverage = minSum / count
                pulseAverage = pulseSum / count
                val ppAverage = maxAverage - minAverage
                val mapAverage = minAverage + (ppAverage / 3)

                view1.text = String.format("%.1f mmHg (測定%d回)", maxAverage, count)
                view2.text = String.format("%.1f mmHg (測定%d回)", minAverage, count)
                view3.text = String.format("%.1f 拍/分 (測定%d回)", pulseAverage, count)
                view4.text = String.format("%.1f mmHg (測定%d回)", ppAverage, count)
                view5.text = String.format("%.1f mmHg (測定%d回)", mapAverage, count)
            }
        }

        if (listData.isEmpty() || count == 0) {
            view1.text = "mmHg (測定0回)"
            view2.text = "mmHg (測定0回)"
            view3.text = "拍/分 (測定0回)"
            view4.text = "mmHg (測定0回)"
            view5.text = "mmHg (測定0回)"
        }
    }

    /**
     * Merges morning and evening into one average. Each row adds both readings to the sums, and
     * count rises by one for each positive systolic value. For example, one row with a morning
     * reading of 120/80 and an evening reading of 140/90 gives count 2, systolic 130.0 and
     * diastolic 85.0.
     */
    private fun allAverage() {
        val view1: TextView = findViewById(R.id.agg_all_max)
        val view2: TextView = findViewById(R.id.agg_all_min)
        val view3: TextView = findViewById(R.id.agg_all_pulse)
        val view4: TextView = findViewById(R.id.agg_all_pp)
        val view5: TextView = findViewById(R.id.agg_all_map)

        var maxAverage: Float
        var minAverage: Float
        var pulseAverage: Float
        var count = 0

        if (listData.isNotEmpty()) {
            var maxSum = 0f
            var minSum = 0f
            var pulseSum = 0f

            for (item in listData) {
                // Morning and evening are counted separately. So 3 rows that each have both
                // readings give count 6, and the averages are per reading, not per day.
                if (item.press_asa_max > 0) {
                    count++
                }
                maxSum += item.press_asa_max.toFloat()
                if (item.press_yuu_max > 0) {
                    count++
                }
                maxSum += item.press_yuu_max.toFloat()

                minSum += item.press_asa_min.toFloat()
                minSum += item.press_yuu_min.toFloat()

                pulseSum += item.pulse_asa.toFloat()
                pulseSum += item.pulse_yuu.toFloat()
            }

            if (count > 0) {
                maxAverage = maxSum / count
                minAverage = minSum / count
                pulseAverage = pulseSum / count
                val ppAverage = maxAverage - minAverage
                val mapAverage = minAverage + (ppAverage / 3)

                view1.text = String.format("%.1f mmHg (測定%d回)", maxAverage, count)
                view2.text = String.format("%.1f mmHg (測定%d回)", minAverage, count)
                view3.text = String.format("%.1f 拍/分 (測定%d回)", pulseAverage, count)
                view4.text = String.format("%.1f mmHg (測定%d回)", ppAverage, count)
                view5.text = String.format("%.1f mmHg (測定%d回)", mapAverage, count)
            }
        }

        // Shows the same placeholders as the other two sections, used when no row had a positive
        // morning or evening systolic value.
        if (listData.isEmpty() || count == 0) {
            view1.text = "mmHg (測定0回)"
            view2.text = "mmHg (測定0回)"
            view3.text = "拍/分 (測定0回)"
            view4.text = "mmHg (測定0回)"
            view5.text = "mmHg (測定0回)"
        }
    }
}
