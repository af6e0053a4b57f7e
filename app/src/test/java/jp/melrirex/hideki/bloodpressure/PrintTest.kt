/*
 * Tests printing. First it prints through the menu and PDF screen and checks the page image for
 * red figures, then it checks the page count from onLayout for a range and the pages onWrite
 * reports. Under the test runtime, PrintManager.print runs the adapter on A4 at 72 dpi and writes
 * the pages, one under another, to target/print/<job name>.png, which the first test reads back.
 */
package jp.melrirex.hideki.bloodpressure

import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File
import javax.imageio.ImageIO

class PrintTest : AppTest() {
    /**
     * A4 without margins matches the attributes the print path uses.
     */
    private val a4 = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
        .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun printsTheChosenPeriodFromTheMenu() {
        // day(-40) lies outside the default 31 days, so the start must be picked to include it.
        save(day(-40), 140, 80, 70, 0, 0, 0)
        save(day(-2), 120, 90, 70, 0, 0, 0)
        val menu: MenuActivity = click(launch(), R.id.menu_button)
        val pdf: PDFActivity = click(menu, R.id.create_pdf_button)

        pick(pdf, R.id.pdf_start_button, day(-40))
        assertEquals(DateFormatter(day(-40)).getDateString(), text(pdf, R.id.pdf_start_button))
        val file = File("target/print/blood_pressure.png")
        // Deleting the old image first ensures the file read below was written by this run.
        file.delete()
        pdf.findViewById<View>(R.id.print_button).performClick()

        // 41 days: two A4 pages of 595 x 841 points, one under the other.
        val pages = ImageIO.read(file)
        assertEquals(595, pages.width)
        assertEquals(2 * 841, pages.height)
        // This looks for a strongly red pixel (red above 180, green and blue below 80) in a box 25
        // px wide and 10 px high that ends at the baseline.
        fun redIn(x: Int, baseline: Double): Boolean = (x until x + 25).any { px ->
            (baseline.toInt() - 9..baseline.toInt()).any { py ->
                val rgb = pages.getRGB(px, py)
                (rgb shr 16 and 0xff) > 180 && (rgb shr 8 and 0xff) < 80 && (rgb and 0xff) < 80
            }
        }
        // 140 in the first row of page 1; 90 (a red minimum) seven rows down page 2, and 120 black.
        assertTrue(redIn(107, 114.4))
        // Page 2 starts at day(-9), so day(-2) is seven rows down; 841 moves the check onto the
        // second page. x 149 is the min column.
        assertTrue(redIn(149, 841 + 114.4 + 21.4 * 7))
        // The max 120 in x column 107 is drawn without red.
        assertTrue(!redIn(107, 841 + 114.4 + 21.4 * 7))
    }

    @Test
    fun layoutCountsPagesOf31DaysAndFailsWithNoDays() {
        // This returns the page count or the error text, whichever callback runs; it stays null if
        // neither runs.
        fun layout(start: Int, end: Int): Any? {
            var result: Any? = null
            MyPrintDocumentAdapter(app, emptyList(), day(start), day(end)).onLayout(null, a4, CancellationSignal(),
                object : PrintDocumentAdapter.LayoutResultCallback() {
                    override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) { result = info.pageCount }
                    override fun onLayoutFailed(error: CharSequence?) { result = error.toString() }
                }, null)
            return result
        }
        // -30 to 0 is 31 days, one page. -31 to 0 is 32 days, two pages. An end before the start
        // fails.
        assertEquals(1, layout(-30, 0))
        assertEquals(2, layout(-31, 0))
        assertEquals("Page count calculation failed.", layout(0, -1))
    }

    @Test
    fun writeOfOnePageReportsTheWholeDocumentItWrote() {
        val adapter = MyPrintDocumentAdapter(app, emptyList(), day(-40), day(0))
        // Layout must run before writing, so the adapter has its page count and size; the empty
        // callback discards the result.
        adapter.onLayout(null, a4, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {}, null)
        var written: List<PageRange>? = null
        val file = File.createTempFile("pages", ".png").apply { deleteOnExit() }
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_READ_WRITE).use {
            adapter.onWrite(arrayOf(PageRange(1, 1)), it, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                override fun onWriteFinished(pages: Array<PageRange>) { written = pages.toList() }
            })
        }
        // Only page 1 was asked for, but the adapter reports ALL_PAGES because it writes the whole
        // document.
        assertEquals(listOf(PageRange.ALL_PAGES), written)
    }
}
