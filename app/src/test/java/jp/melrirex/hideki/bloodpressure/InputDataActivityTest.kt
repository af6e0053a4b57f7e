/*
 * Tests the input screen: saving today's entry, the two validation dialogs, a second save updating
 * the day's row, the interstitial counter in SharedPreferences, and loading another day from the
 * list or the date picker. Values are typed into fields by position, and fields left blank are
 * stored as 0.
 */
package jp.melrirex.hideki.bloodpressure

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class InputDataActivityTest : AppTest() {
    /**
     * The order matters: type and values match fields to strings by position, morning first, then
     * evening, then the memo.
     */
    private val fields = listOf(
        R.id.asa_kou_editTextNumber, R.id.asa_tei_editTextNumber, R.id.asa_myaku_editTextNumber,
        R.id.yoru_kou_editTextNumber, R.id.yoru_tei_editTextNumber, R.id.yoru_myaku_editTextNumber,
        R.id.memo_editTextTextMultiLine
    )

    private fun type(input: InputDataActivity, vararg values: String) =
        fields.zip(values).forEach { (id, value) -> input.findViewById<EditText>(id).setText(value) }

    private fun values(input: InputDataActivity) = fields.map { input.findViewById<EditText>(it).text.toString() }

    private fun hozon(input: InputDataActivity) = input.findViewById<View>(R.id.hozon_button).performClick()

    private fun openInput(): InputDataActivity = click(launch(), R.id.input_button)

    @Test
    fun enterTodaySavesOneRowAndCloses() {
        val input = openInput()
        assertEquals(DateFormatter(day(0)).getDateString(), text(input, R.id.input_date_button))
        type(input, "128", "82", "66", "", "", "", "朝だけ")
        hozon(input)

        assertTrue(input.isFinishing)
        assertEquals(listOf(Pressure(day(0), "朝だけ", 128, 82, 0, 0, 66, 0)), dao.getAll())
    }

    @Test
    fun inputChecksShowTheirDialogAndStoreNothing() {
        val input = openInput()
        hozon(input)
        // An empty form is rejected with this message before any value is checked.
        assertEquals("血圧データが入力されていません", dialog<AlertDialog>().findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog<AlertDialog>().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The evening pulse 501 makes the whole entry rejected with the second message.
        type(input, "120", "80", "70", "130", "85", "501")
        hozon(input)
        assertEquals("入力データが正しくありません", dialog<AlertDialog>().findViewById<TextView>(android.R.id.message)!!.text.toString())

        // Neither rejection closes the screen or writes a row.
        assertFalse(input.isFinishing)
        assertTrue(dao.getAll().isEmpty())
    }

    @Test
    fun secondSaveOfADayUpdatesItsRow() {
        // The first save inserts today's row. Opening the screen again loads it back, and its
        // zeros show as blank fields.
        openInput().let { type(it, "120", "80", "70", "", "", "", ""); hozon(it) }
        openInput().let {
            assertEquals(listOf("120", "80", "70", "", "", "", ""), values(it))
            type(it, "120", "80", "70", "135", "88", "72", "夜も")
            hozon(it)
        }
        // There is still one row, because the second save for the same date key updates it instead
        // of inserting.
        assertEquals(listOf(Pressure(day(0), "夜も", 120, 80, 135, 88, 70, 72)), dao.getAll())
    }

    @Test
    fun interstitialCounterShowsAnAdOnEveryFourthSave() {
        val prefs = app.getSharedPreferences("BloodPressure", Context.MODE_PRIVATE)
        // Each of five saves moves the stored count. It reads 1, 2, 3 and then wraps to 0 on the
        // fourth save.
        val counts = (1..5).map {
            openInput().let { type(it, "120"); hozon(it) }
            prefs.getInt("interstitial", -1)
        }
        assertEquals(listOf(1, 2, 3, 0, 1), counts)
    }

    @Test
    fun tappingARowOpensThatDayAndThePickerLoadsAnother() {
        save(day(-3), 0, 78, 66, 131, 86, 70, "三日前")
        save(day(-5), 119, 77, 64, 0, 0, 0)
        val main = launch()
        // Position 0 is the newest row, day(-3), since the list runs newest first.
        main.findViewById<ListView>(R.id.main_list_view).performItemClick(null, 0, 0)
        val input: InputDataActivity = start(shadowOf(main).nextStartedActivity)
        assertEquals(DateFormatter(day(-3)).getDateString(), text(input, R.id.input_date_button))
        assertEquals(listOf("", "78", "66", "131", "86", "70", "三日前"), values(input))

        pick(input, R.id.input_date_button, day(-5))
        assertEquals(DateFormatter(day(-5)).getDateString(), text(input, R.id.input_date_button))
        assertEquals(listOf("119", "77", "64", "", "", "", ""), values(input))
        pick(input, R.id.input_date_button, day(-7))
        assertEquals(List(7) { "" }, values(input))
        type(input, "140")
        hozon(input)
        assertEquals(listOf(140), dao.getData(day(-7)).map { it.press_asa_max })
    }
}
