/*
 * Tests the aggregate screen opened from the main screen's button: its period label, its day
 * count, and the morning, evening and combined averages for each kind. The average views are found
 * by ids built from group and kind names.
 */
package jp.melrirex.hideki.bloodpressure

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar

class AggregateActivityTest : AppTest() {
    private val groups = listOf("asa", "yoru", "all")
    private val kinds = listOf("max", "min", "pulse", "pp", "map")

    /**
     * This yields three lists in the order asa, yoru, all, each holding five texts in the order of
     * kinds. The names are resolved at run time, for example agg_asa_pp.
     */
    private fun averages(activity: AggregateActivity) = groups.map { group ->
        kinds.map { kind -> text(activity, activity.resources.getIdentifier("agg_${group}_$kind", "id", activity.packageName)) }
    }

    @Test
    fun averagesTheThirtyDaysEndingYesterday() {
        // day(0) and day(-31) lie outside the thirty days ending yesterday, so their 200s must not
        // reach any average.
        save(day(0), 200, 100, 100, 200, 100, 100)
        save(day(-1), 130, 80, 70, 140, 90, 80)
        // Zero morning values count as not entered, so this day adds only evening readings.
        save(day(-10), 0, 0, 0, 150, 100, 90)
        save(day(-30), 120, 76, 64, 0, 0, 0)
        save(day(-31), 200, 100, 100, 200, 100, 100)

        val aggregate: AggregateActivity = click(launch(), R.id.aggregate_button)

        fun monthDay(offset: Int) = Calendar.getInstance().apply { time = day(offset) }
            .let { "${it.get(Calendar.MONTH) + 1}月${it.get(Calendar.DATE)}日" }
        assertEquals(monthDay(-30) + "〜" + monthDay(-1), text(aggregate, R.id.agg_kikan))
        // Three days are counted: -1, -10 and -30.
        assertEquals("3日", text(aggregate, R.id.agg_nissuu))
        // Worked example for the morning: max (130+120)/2 = 125. The pulse pressure is
        // ((130-80)+(120-76))/2 = 47. The mean pressure averages (130+2·80)/3 = 96.67 and
        // (120+2·76)/3 = 90.67 to 93.7.
        assertEquals(
            listOf(
                listOf("125.0 mmHg (測定2回)", "78.0 mmHg (測定2回)", "67.0 拍/分 (測定2回)", "47.0 mmHg (測定2回)", "93.7 mmHg (測定2回)"),
                listOf("145.0 mmHg (測定2回)", "95.0 mmHg (測定2回)", "85.0 拍/分 (測定2回)", "50.0 mmHg (測定2回)", "111.7 mmHg (測定2回)"),
                listOf("135.0 mmHg (測定4回)", "86.5 mmHg (測定4回)", "76.0 拍/分 (測定4回)", "48.5 mmHg (測定4回)", "102.7 mmHg (測定4回)")
            ),
            averages(aggregate)
        )
    }

    @Test
    fun showsPlaceholdersWithoutReadings() {
        // A day with only a memo still counts as one day but adds no readings, so every count is
        // 0.
        save(day(-2), 0, 0, 0, 0, 0, 0, "メモだけ")
        val aggregate: AggregateActivity = click(launch(), R.id.aggregate_button)
        assertEquals("1日", text(aggregate, R.id.agg_nissuu))
        val empty = listOf("mmHg (測定0回)", "mmHg (測定0回)", "拍/分 (測定0回)", "mmHg (測定0回)", "mmHg (測定0回)")
        assertEquals(listOf(empty, empty, empty), averages(aggregate))
    }
}
