/*
 * Renders a blood pressure log as a printable PDF through Android's print framework, one page per
 * 31-day window between the start and end dates. onLayout builds a PrintedPdfDocument from the
 * chosen print attributes, counts the days in the range and reports the page count. onWrite then
 * draws each page in turn: frame and header, column labels, date rows, and the readings that fall
 * in that page's window. The pdfDocument and lines fields are set in onLayout and read in onWrite,
 * so layout must run first. Entries are consumed in list order, and each page continues from where
 * the previous page stopped.
 */
package jp.melrirex.hideki.bloodpressure

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.pdf.PrintedPdfDocument

import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class MyPrintDocumentAdapter(context: Context, data: List<Pressure>, sDate: Date, eDate: Date) : PrintDocumentAdapter() {
    private val startDate = sDate
    private val endDate = eDate
    /**
     * Captured once at construction, so every page shows the same print timestamp.
     */
    private val printDate = Date()
    private val listData = data

    private val mContext = context
    private var pdfDocument: PrintedPdfDocument? = null

    /**
     * Number of calendar days from startDate to endDate inclusive, recomputed by init on each
     * layout pass.
     */
    private var lines: Int = 0
    private var dataIndex: Int = 0
    private fun init() {
        lines = lineCount()
        dataIndex = 0
    }

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes?,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback?,
        extras: Bundle?
    ) {
        // A new document replaces any earlier one on every layout pass; a null newAttributes
        // throws here.
        pdfDocument = PrintedPdfDocument(mContext, newAttributes!!)
        if (cancellationSignal != null) {
            if (cancellationSignal.isCanceled) {
                callback?.onLayoutCancelled()
                return
            }
        }
        init()
        val pages = pageCount()
        // Pages is 0 when lines is 0, for example when endDate is exactly one day before
        // startDate, and layout then fails.
        if (pages > 0) {
            val info = PrintDocumentInfo.Builder("blood_pressure.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(pages)
                .build()
            callback?.onLayoutFinished(info, true)
        } else {
            callback?.onLayoutFailed("Page count calculation failed.")
        }
    }

    override fun onWrite(
        pages: Array<PageRange>?,
        destination: ParcelFileDescriptor?,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback?
    ) {
        val pageCount = pageCount()
        // Start of the current page's window, moved forward 31 days after each page, so page i
        // covers startDate plus 31*i through 31*i+30 days.
        var tmpDate = startDate
        var index = 0
        for (i in 0 until pageCount) {
            val page: PdfDocument.Page? = pdfDocument?.startPage(i)
            if (page != null) {
                if (cancellationSignal != null) {
                    if (cancellationSignal.isCanceled) {
                        callback!!.onWriteCancelled()
                        pdfDocument?.close()
                        pdfDocument = null
                        return
                    }
                }
                printFrame(page, i)
                // printData returns how many entries it drew, so the next page starts at the first
                // entry not yet drawn.
                index += printData(page, index, tmpDate)

                pdfDocument?.finishPage(page)
            }
            // The date advances even when startPage returns null, which keeps each window tied to
            // its page number.
            val cal = Calendar.getInstance()
            cal.setTime(tmpDate)
            cal.add(Calendar.DATE, 31)
            tmpDate = cal.getTime()
        }

        // The document is closed and cleared on both success and failure. Success is reported only
        // after writeTo returns, as all pages, since every page is written whatever was asked.
        try {
            pdfDocument?.writeTo(FileOutputStream(destination?.fileDescriptor))
        } catch (e: IOException) {
            callback?.onWriteFailed(e.toString())
            return
        } finally {
            pdfDocument?.close()
            pdfDocument = null
        }
        callback?.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
    }

    private fun lineCount(): Int {
        // Integer division of the millisecond gap by 86,400,000 drops any partial day; 1 Jan 00:00
        // to 31 Jan 00:00 gives 30 + 1 = 31 lines.
        return (1 + (endDate.time - startDate.time)/(1000*60*60*24)).toInt()
    }

    // 31 日分を1ページで表示
    private fun pageCount(): Int {
        // Rounds up: 62 lines give 2 pages and 63 give 3.
        if (0 == (lines % 31)) {
            return lines / 31
        }
        return (lines / 31) + 1
    }

    private fun printFrame(page: PdfDocument.Page, num: Int) {
        val canvas = page.canvas
        val paint = Paint()
        paint.style = Paint.Style.FILL
        paint.color = Color.BLACK
        paint.textSize = 13.5f

        val sdf1 = SimpleDateFormat("yyyy年MM月dd日", Locale.JAPAN)
        val sDate = sdf1.format(startDate)
        val eDate = sdf1.format(endDate)
        val title = "血圧測定記録 " + sDate + "〜" + eDate
        // The title shows the full requested range on every page, not that page's own window.
        canvas.drawText(title, 140.0f,62.0f, paint)

        val sdf2 = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN)
        paint.textSize = 8.0f
        canvas.drawText(sdf2.format(printDate), 470.0f,62.0f, paint)

        paint.textSize = 13.5f
        canvas.drawText("- 血圧手帳 -", 480.0f,790.0f, paint)

        val pageNumber = String.format("%d ページ", num+1)
        paint.textSize = 12.0f
        canvas.drawText(pageNumber, 275.0f,790.0f, paint)


        // 横線
        paint.color = Color.LTGRAY
        // The 31 rows are spaced 21.4 apart from y=100, with a thicker gray first line under the
        // header row. After the loop, y is 763.4 and serves as the bottom edge for the vertical
        // lines and the border.
        var y = 100.0f
        for(i in 0 until 31) {
            if (0 == i) {
                paint.strokeWidth = 2.0f
                paint.color = Color.GRAY
            } else {
                paint.strokeWidth = 1.0f
                paint.color = Color.LTGRAY
            }
            canvas.drawLine(40.0f, y, 560.0f, y, paint)
            y += 21.4f // 31等分
        }

        // 縦線
        var x = 95.0f
        // Lines fall at x = 95, 138, 181, 224, 267, 310 and 353. The thick ones at 95, 224 and 353
        // split the date column, the morning group, the evening group and the memo.
        for(i in 0 until 7) {
            if ((0 == i) || (3 == i) || (6 == i)) {
                paint.strokeWidth = 2.0f
                paint.color = Color.GRAY
            } else {
                paint.strokeWidth = 1.0f
                paint.color = Color.LTGRAY
            }
            canvas.drawLine(x, 78.6f, x, y, paint)
            x += 43.0f // 7等分
        }
        paint.color = Color.BLACK
        paint.strokeWidth = 2.0f
        paint.style = Paint.Style.STROKE
        // The outer border runs from the label row at 78.6 down to the last grid line.
        canvas.drawRect(40.0f, 78.6f, 560.0f, y, paint)
    }

    private fun printData(page: PdfDocument.Page, idx: Int, date: Date): Int {
        renderColumn(page)
        renderDate(page, date)

        val baseX = floatArrayOf(107.0f, 149.0f, 192.0f, 235.0f, 278.0f, 321.0f, 358.0f)
        val canvas = page.canvas
        val paint = Paint()
        var index = 0
        // Scanning stops at the first entry dated after endDate or more than 30 days past this
        // page's start, leaving that entry for the next page.
        for (i in idx until listData.size) {
            val e = listData.get(i)
            val t = e.date
            if (t > endDate) {
                return index
            }
            // Truncated to whole days. An entry 2 days after the page start gets y = 114.4 + 42.8
            // = 157.2, the same baseline as the third row drawn by renderDate.
            val days = ((t.time - date.time) / (1000*60*60*24)).toFloat()
            if (days > 30) {
                return index
            }
            val y = 114.4f + (21.4f * days) // 31等分
            paint.textSize = 12.0f
            // Systolic values of 135 or more and diastolic values of 85 or more are drawn in red.
            // Zero or negative values are treated as not entered and left blank.
            if (e.press_asa_max >= 135) {
                paint.color = Color.RED
                canvas.drawText(e.press_asa_max.toString(), baseX[0], y, paint)
            } else if (e.press_asa_max > 0) {
                paint.color = Color.BLACK
                canvas.drawText(e.press_asa_max.toString(), baseX[0], y, paint)
            }
            if (e.press_asa_min >= 85) {
                paint.color = Color.RED
                canvas.drawText(e.press_asa_min.toString(), baseX[1], y, paint)
            } else if (e.press_asa_min > 0) {
                paint.color = Color.BLACK
                canvas.drawText(e.press_asa_min.toString(), baseX[1], y, paint)
            }
            if (e.pulse_asa > 0) {
                paint.color = Color.BLACK
                canvas.drawText(e.pulse_asa.toString(), baseX[2], y, paint)
            }
            if (e.press_yuu_max >= 135) {
                paint.color = Color.RED
                canvas.drawText(e.press_yuu_max.toString(), baseX[3], y, paint)
            } else if (e.press_yuu_max > 0) {
                paint.color = Color.BLACK
                canvas.drawText(e.press_yuu_max.toString(), baseX[3], y, paint)
            }
            if (e.press_yuu_min >= 85) {
                paint.color = Color.RED
                canvas.drawText(e.press_yuu_min.toString(), baseX[4], y, paint)
            } else if (e.press_yuu_min > 0) {
                paint.color = Color.BLACK
                canvas.drawText(e.press_yuu_min.toString(), baseX[4], y, paint)
            }
            if (e.pulse_yuu > 0) {
                paint.color = Color.BLACK
                canvas.drawText(e.pulse_yuu.toString(), baseX[5], y, paint)
            }
            if (e.memo.length > 0) {
                paint.color = Color.BLACK
                paint.textSize = 10.0f
                // The memo is cut to 34 Shift_JIS bytes so it stays within the last column.
                val memo = substringBytes(e.memo, 34)
                canvas.drawText(memo, baseX[6], y, paint)
            }

            index++
        }
        return index
    }

    private fun renderColumn(page: PdfDocument.Page) {
        val paint = Paint()
        paint.color = Color.BLACK
        paint.textSize = 11.0f
        val canvas = page.canvas
        // Labels step by 43, matching the grid's column spacing.
        var x = 100.0f
        var y = 93.0f
        canvas.drawText("朝最高", x, y, paint)
        canvas.drawText("朝最低", x + 43.0f, y, paint)
        canvas.drawText("朝脈拍", x + 86.0f, y, paint)
        canvas.drawText("夜最高", x + 129.0f, y, paint)
        canvas.drawText("夜最低", x + 172.0f, y, paint)
        canvas.drawText("夜脈拍", x + 215.0f, y, paint)
        canvas.drawText("メモ", x + 258.0f, y, paint)
    }

    private fun renderDate(page: PdfDocument.Page, dt: Date) {
        val dateFmt = SimpleDateFormat("M/d(EEE)", Locale.JAPAN)
        val cal = Calendar.getInstance()
        var date = dt
        val paint = Paint()
        paint.color = Color.BLACK
        paint.textSize = 10.0f
        val canvas = page.canvas
        var x = 46.0f
        var y = 114.4f
        // Draws at most 31 rows and stops after the row for endDate, so the last page can be
        // shorter.
        for (i in 0 until 31) {
            val dateString = dateFmt.format(date)
            // The weekday is judged from the Japanese abbreviation in the formatted text: Sunday
            // is drawn red and Saturday blue.
            if (dateString.endsWith("(日)")) {
                paint.color = Color.RED
            } else if (dateString.endsWith("(土)")) {
                paint.color = Color.BLUE
            } else {
                paint.color = Color.BLACK
            }
            canvas.drawText(dateString, x, y, paint)
            cal.setTime(date)
            cal.add(Calendar.DATE, 1)
            date = cal.getTime()
            // The check comes after drawing, so the endDate row is included, and one row is drawn
            // even if dt is already past endDate.
            if (date > endDate) {
                break
            }
            y += 21.4f
        }
    }

    /**
     * Returns the longest prefix whose Shift_JIS byte length is at most index. Full-width Japanese
     * characters take 2 bytes each, so 34 bytes hold about 17 of them; "abc" with a limit of 2
     * gives "ab".
     */
    private fun substringBytes(str: String, index: Int): String {
        val len = str.length
        var substr = ""
        var bytesLen:Int = 0
        for (i in 0 until len) {
            val chr = str.substring(i, i + 1)
            val shiftJis =
                Charset.forName("Shift_JIS")
            val chrb: ByteArray = chr.toByteArray(shiftJis)
            if ((bytesLen + chrb.size) <= index) {
                substr += chr
                bytesLen += chrb.size
            } else {
                // Stops at the first character that would overflow, so no later, shorter character
                // is appended.
                break
            }
        }
        return substr
    }
}
