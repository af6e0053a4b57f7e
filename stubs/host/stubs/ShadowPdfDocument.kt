// Stand-in for Android's PDF renderer, which Robolectric's native runtime lacks (startPage throws
// "document is closed!"). Each started page is a real Canvas over a page-sized Bitmap, so all
// that is drawn on it lands there; writeTo writes the finished pages, one under another, as a PNG
// image. Registered in robolectric.properties; the pages show only under native graphics.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.OutputStream

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Bitmap>()
    private var current: Bitmap? = null

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        current = bitmap
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, Canvas(bitmap)),
            ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo)
        )
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        pages.add(current!!)
        current = null
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        val width = pages.maxOfOrNull { it.width } ?: 1
        val all = Bitmap.createBitmap(width, pages.sumOf { it.height }.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(all)
        var top = 0f
        for (page in pages) {
            canvas.drawBitmap(page, 0f, top, null)
            top += page.height
        }
        all.compress(Bitmap.CompressFormat.PNG, 100, out)
        out.flush()
    }

    @Implementation
    fun close() {
        pages.clear()
    }
}
