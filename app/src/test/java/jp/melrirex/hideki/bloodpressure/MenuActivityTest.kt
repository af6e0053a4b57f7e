/*
 * Walks the menu screen in one test: the title date, delete-all first cancelled and then confirmed
 * with its toast, the privacy button's view intent, opening the PDF screen, and the back button
 * finishing the menu.
 */
package jp.melrirex.hideki.bloodpressure

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Date

class MenuActivityTest : AppTest() {
    @Test
    fun menuDeletesAllAfterAskingOpensThePolicyAndThePdfScreen() {
        save(day(-1), 120, 80, 70, 0, 0, 0)
        save(day(0), 125, 82, 71, 0, 0, 0)
        val menu: MenuActivity = click(launch(), R.id.menu_button)
        assertEquals(DateFormatter(Date()).getDateString(), text(menu, R.id.title_date_menu))

        menu.findViewById<View>(R.id.delete_all_button).performClick()
        // Cancelling keeps both rows; idle runs the dialog handler before the count.
        dialog<AlertDialog>().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(2, dao.getAll().size)
        menu.findViewById<View>(R.id.delete_all_button).performClick()
        dialog<AlertDialog>().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(dao.getAll().isEmpty())
        // A confirmed delete empties the table and shows this toast.
        assertEquals("全データを削除しました", ShadowToast.getTextOfLatestToast())

        menu.findViewById<View>(R.id.privacy_button).performClick()
        val policy = shadowOf(menu).nextStartedActivity
        // The policy page opens as an ACTION_VIEW intent with a fixed address.
        assertEquals(Intent.ACTION_VIEW, policy.action)
        assertEquals("https://bloodpressure-app.example/privacypolicy.html", policy.dataString)

        // nextStartedActivity already removed the policy intent, so this click's next intent is
        // the PDF screen's.
        val pdf: PDFActivity = click(menu, R.id.create_pdf_button)
        assertEquals(DateFormatter(Date()).getDateString(), text(pdf, R.id.title_date_pdf))

        // Back simply finishes the menu.
        menu.findViewById<View>(R.id.back_button_menu).performClick()
        assertTrue(menu.isFinishing)
    }
}
