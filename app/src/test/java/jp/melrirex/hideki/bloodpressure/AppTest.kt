/*
 * A base for Robolectric tests that drive the screens. launch starts the launcher activity, click
 * starts whatever the click requested, and pick answers a date dialog. After each test the
 * database singleton is closed and its static field is cleared, so the next test builds a new,
 * empty database.
 */
package jp.melrirex.hideki.bloodpressure

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.util.Calendar
import java.util.Date

/** Drives the app as a user does: started from its launcher intent, each next screen from the intent a click sent. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    val dao: PressureDao get() = PressureDatabase.getInstance(app).pressureDao()

    @After
    fun closeDatabase() {
        PressureDatabase.getInstance(app).close()
        // Without clearing the field, getInstance would keep returning the closed database to the
        // next test.
        ReflectionHelpers.setStaticField(PressureDatabase::class.java, "instance", null)
    }

    fun launch(): MainActivity = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> start(intent: Intent): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    fun <T : Activity> click(from: Activity, id: Int): T {
        from.findViewById<View>(id).performClick()
        // nextStartedActivity removes the intent from the queue. If the click started nothing it
        // is null, and start fails on component!!.
        return start(shadowOf(from).nextStartedActivity)
    }

    /**
     * This runs tasks posted to the main looper, such as dialog button handlers, before the test
     * checks their effect.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Suppress("UNCHECKED_CAST")
    fun <T : Dialog> dialog(): T = ShadowDialog.getLatestDialog() as T

    /** Clicks a date button and picks the day in its DatePickerDialog. */
    fun pick(activity: Activity, buttonId: Int, date: Date) {
        activity.findViewById<View>(buttonId).performClick()
        val cal = Calendar.getInstance().apply { time = date }
        dialog<DatePickerDialog>().apply {
            // Sets the picker to the date; the positive button then passes these values to the
            // activity's listener.
            updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
    }

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Today at midnight plus some days. */
    fun day(offset: Int): Date {
        val cal = Calendar.getInstance()
        // This is the same cut as the activity's, so the keys saved here equal the dates the
        // screens build.
        cal.time = InputDataActivity().justDate(Date())
        cal.add(Calendar.DATE, offset)
        return cal.time
    }

    /**
     * The arguments are in the order morning max, min, pulse, then evening max, min, pulse.
     * Pressure takes both pulses last, hence the reordering.
     */
    fun save(date: Date, asaMax: Int, asaMin: Int, asaPulse: Int, yuuMax: Int, yuuMin: Int, yuuPulse: Int, memo: String = "") =
        dao.insert(Pressure(date, memo, asaMax, asaMin, yuuMax, yuuMin, asaPulse, yuuPulse))
}
