// Stand-in for Android's print system, which Robolectric lacks (its PrintManager.print calls none
// of the adapter's methods). It does with the adapter what the system does: onStart, onLayout on
// A4, onWrite of all pages into target/print/<job name>.png (what the ShadowPdfDocument stand-in
// writes), onFinish, and prints where the file is. Registered in robolectric.properties.
package stubs

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

@Implements(PrintManager::class)
class ShadowPrintManager {
    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        val a4 = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("pdf", "pdf", 72, 72))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
            .build()
        val file = File("target/print/$printJobName.png").absoluteFile
        file.parentFile!!.mkdirs()
        file.delete()
        documentAdapter.onStart()
        documentAdapter.onLayout(null, a4, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_READ_WRITE).use {
                    documentAdapter.onWrite(arrayOf(PageRange.ALL_PAGES), it, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                        override fun onWriteFinished(pages: Array<PageRange>) {
                            println("Printed ${info.pageCount} page(s) of $printJobName: $file")
                        }

                        override fun onWriteFailed(error: CharSequence?) {
                            println("Printing $printJobName failed: $error")
                        }
                    })
                }
            }

            override fun onLayoutFailed(error: CharSequence?) {
                println("Printing $printJobName failed in layout: $error")
            }
        }, Bundle())
        documentAdapter.onFinish()
        return null
    }
}
