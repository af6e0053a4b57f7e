/*
 * Tests the main screen: saved days newest first and their row texts and colours, long-press
 * deletion after a confirmation, the graph's series buttons and their stored flags, and how the
 * graph's width and scale follow the stored days. Rows are built straight from the adapter. Graph
 * colours are read by drawing the view into a bitmap under native graphics.
 */
package jp.melrirex.hideki.bloodpressure

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

class MainActivityTest : AppTest() {
    /**
     * getView builds a row afresh, so the row reflects the adapter data without any scrolling. The
     * views come back as date, morning, evening and memo, which the destructuring below relies on.
     */
    private fun rowTexts(activity: MainActivity, position: Int): List<TextView> {
        val list = activity.findViewById<ListView>(R.id.main_list_view)
        val row = list.adapter.getView(position, null, list)
        return listOf(R.id.row_date, R.id.row_asa, R.id.row_yoru, R.id.row_memo).map { row.findViewById(it) }
    }

    @Test
    fun startShowsTodayAndSavedDaysNewestFirst() {
        // The rows are saved out of order, so the newest-first order checked below comes from the
        // query's descending sort.
        save(day(-2), 120, 80, 70, 0, 0, 0)
        save(day(0), 121, 81, 71, 0, 0, 0)
        save(day(-1), 122, 82, 72, 0, 0, 0)

        val main = launch()

        assertEquals(DateFormatter(java.util.Date()).getDateString(), text(main, R.id.title_date_main))
        val list = main.findViewById<ListView>(R.id.main_list_view)
        assertEquals(listOf(day(0), day(-1), day(-2)), (0 until list.adapter.count).map { (list.adapter.getItem(it) as Pressure).date })
        // The row format is max / min (pulse).
        assertEquals("121 / 81 (71)", rowTexts(main, 0)[1].text.toString())
    }

    @Test
    fun longPressAsksThenDeletesAndCancelKeeps() {
        save(day(-1), 120, 80, 70, 0, 0, 0)
        save(day(0), 130, 85, 70, 0, 0, 0)
        val main = launch()
        val list = main.findViewById<ListView>(R.id.main_list_view)

        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        // Cancel keeps both rows; idle runs the dialog's handler before counting.
        dialog<AlertDialog>().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(2, dao.getAll().size)

        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        val confirm = dialog<AlertDialog>()
        // The dialog title is the date of the pressed row, and position 0 is today.
        assertEquals(DateFormatter(day(0)).getDateString(), confirm.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf(day(-1)), dao.getAll().map { it.date })
        // The adapter shrinks with the table, so the list is reloaded after a delete.
        assertEquals(1, list.adapter.count)
    }

    @Test
    fun listRowsShowWeekdayColoursRedReadingsAndBlanks() {
        // 2026-12-12 is a Saturday, 12-13 a Sunday, 12-14 a Monday.
        val sat = DateFormatter("20261212").getDate()
        val sun = DateFormatter("20261213").getDate()
        val mon = DateFormatter("20261214").getDate()
        save(sat, 134, 84, 70, 0, 0, 0, "メモ")
        save(sun, 135, 80, 70, 120, 85, 60)
        save(mon, 0, 0, 0, 118, 70, 65)
        val main = launch()
        fun color(id: Int) = main.resources.getColor(id, main.theme)

        // The list runs newest first, so positions 0, 1 and 2 are Monday, Sunday and Saturday.
        val (monDate, monAsa, monYoru) = rowTexts(main, 0)
        val (sunDate, sunAsa, sunYoru) = rowTexts(main, 1)
        val (satDate, satAsa, satYoru, satMemo) = rowTexts(main, 2)
        assertEquals("12/14(月)", monDate.text.toString())
        // The weekday shows black, Sunday red and Saturday blue.
        assertEquals(color(R.color.date_label_black), monDate.currentTextColor)
        assertEquals(color(R.color.date_label_red), sunDate.currentTextColor)
        assertEquals(color(R.color.date_label_blue), satDate.currentTextColor)
        assertEquals("", monAsa.text.toString())
        assertEquals("118 / 70 (65)", monYoru.text.toString())
        // With these values, 134/84 stays black while 135/80 and 120/85 turn red. So max and min
        // each have their own limit between those numbers, and the colour does not depend on the
        // weekday.
        assertEquals(color(R.color.date_label_red), sunAsa.currentTextColor)
        assertEquals(color(R.color.date_label_red), sunYoru.currentTextColor)
        assertEquals(color(R.color.date_label_black), satAsa.currentTextColor)
        assertEquals("134 / 84 (70)", satAsa.text.toString())
        assertEquals("", satYoru.text.toString())
        assertEquals("メモ", satMemo.text.toString())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun graphButtonsStoreTheSeriesAndRedraw() {
        save(day(-3), 130, 80, 70, 140, 90, 75)
        save(day(-1), 125, 78, 70, 138, 88, 75)
        val main = launch()
        val prefs = main.getSharedPreferences("BloodPressure", Context.MODE_PRIVATE)
        // This draws the graph, the first child of graphLayout, into a bitmap and returns the set
        // of distinct pixel colours. A series counts as shown when its line colour is present.
        fun graphColors(): Set<Int> {
            val graph = main.findViewById<LinearLayout>(R.id.graphLayout).getChildAt(0)
            val bitmap = Bitmap.createBitmap(graph.width, graph.height, Bitmap.Config.ARGB_8888)
            graph.draw(Canvas(bitmap))
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            return pixels.toSet()
        }
        val blue = main.getColor(R.color.line_blue_color)
        val red = main.getColor(R.color.line_red_color)
        // By default both series are drawn.
        assertTrue(graphColors().containsAll(listOf(blue, red)))

        main.findViewById<android.view.View>(R.id.graph_button_yoru).performClick()
        // The default of true in getBoolean means that a false here proves the button wrote the
        // flag.
        assertEquals(listOf(false, false, true, true), listOf("asaPressureMax", "asaPressureMin", "yoruPressureMax", "yoruPressureMin").map { prefs.getBoolean(it, true) })
        // Evening alone leaves only red, so red is the evening line and blue the morning one.
        graphColors().let { assertTrue(red in it); assertFalse(blue in it) }

        main.findViewById<android.view.View>(R.id.graph_button_asa).performClick()
        graphColors().let { assertTrue(blue in it); assertFalse(red in it) }

        // This button brings back both series.
        main.findViewById<android.view.View>(R.id.graph_button_asaban).performClick()
        assertTrue(graphColors().containsAll(listOf(blue, red)))
    }

    @Test
    fun graphWidthAndScaleFollowTheStoredDays() {
        // The stored days span day(-20) to day(-1).
        save(day(-20), 130, 73, 70, 0, 0, 0)
        save(day(-1), 0, 0, 0, 120, 80, 70)
        val main = launch()
        val graph = main.findViewById<LinearLayout>(R.id.graphLayout).getChildAt(0)
        // 20 days of 33 px, 50 px for the first date and 60 px of margins, wider than the screen.
        assertEquals(20 * 33 + 50 + 60, graph.layoutParams.width)
        // The private field mData is read by reflection to check the scale the graph was built
        // from.
        val data = ReflectionHelpers.getField<MyData>(main, "mData")
        // Max 130 + 5 and min 73 - 5; lines every 10 from 60 up to below 140.
        assertEquals(MyData(day(-20), day(0), 770, 68, 135, listOf(60, 70, 80, 90, 100, 110, 120, 130)), data)

        // With a single day, the width falls back to the screen width less 20 dp.
        dao.deleteAll()
        save(day(-1), 120, 80, 70, 0, 0, 0)
        val narrow = launch().findViewById<LinearLayout>(R.id.graphLayout).getChildAt(0)
        // Multiplying by density turns the 20 dp into pixels.
        val fullWidth = (main.resources.displayMetrics.widthPixels - 20 * main.resources.displayMetrics.density).toInt()
        assertEquals(fullWidth, narrow.layoutParams.width)
    }
}
