/*
 * A screen that prints the readings of a chosen period. onCreate sets both bounds from today's
 * midnight and gives each date button a DatePickerDialog. The dialog writes its pick back through
 * a setter lambda and then redraws both button labels. The print button reads the inclusive range
 * from the DAO when tapped and hands those rows and both bounds to MyPrintDocumentAdapter through
 * the system PrintManager. Because the bounds are read at tap time, any pick made before printing
 * takes effect.
 */
package jp.melrirex.hideki.bloodpressure

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.print.PrintManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.Calendar
import java.util.Date

/**
 * Prints the readings of a period, 31 days a page, through MyPrintDocumentAdapter. The period is
 * the 31 days ending today until the user picks other days.
 */
class PDFActivity : AppCompatActivity() {
    /**
     * Both bounds are midnight dates, because onCreate cuts today and the picker changes only
     * year, month and day. Print reads them, so they must be set before any click.
     */
    private lateinit var startDate: Date
    private lateinit var endDate: Date
    private lateinit var startButton: Button
    private lateinit var endButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf)

        findViewById<ImageButton>(R.id.back_button_pdf).setOnClickListener { finish() }

        // 今日（0時）までの31日間
        val cal = Calendar.getInstance()
        // Today is cut with the same justDate used for stored keys, so the bounds compare exactly
        // with row dates. The InputDataActivity instance is never started.
        cal.time = InputDataActivity().justDate(Date())
        endDate = cal.time
        // Going back 30 days with both ends included gives 31 days. For example, an end on the
        // 31st gives a start on the 1st.
        cal.add(Calendar.DATE, -30)
        startDate = cal.time

        startButton = findViewById(R.id.pdf_start_button)
        // The lambda reads the property at click time, so a second click opens the dialog on the
        // latest pick, not on the first date.
        startButton.setOnClickListener { showDatePicker(startDate) { startDate = it } }
        endButton = findViewById(R.id.pdf_end_button)
        endButton.setOnClickListener { showDatePicker(endDate) { endDate = it } }
        // The labels are set once here and again after every pick.
        setDateButtons()

        findViewById<Button>(R.id.print_button).setOnClickListener {
            // The query runs on the main thread, which the database allows. It includes both ends
            // and returns rows oldest first.
            val data = PressureDatabase.getInstance(this).pressureDao().getRangeData(startDate, endDate)
            val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
            // The job name also names the output; the null attributes leave paper and margins to
            // the print system.
            printManager.print("blood_pressure", MyPrintDocumentAdapter(this, data, startDate, endDate), null)
        }
    }

    override fun onStart() {
        super.onStart()
        // Setting the title in onStart, not onCreate, keeps it on the current day when the screen
        // comes back into view.
        findViewById<TextView>(R.id.title_date_pdf).text = DateFormatter(Date()).getDateString()
    }

    private fun setDateButtons() {
        startButton.text = DateFormatter(startDate).getDateString()
        endButton.text = DateFormatter(endDate).getDateString()
    }

    private fun showDatePicker(date: Date, setDate: (Date) -> Unit) {
        // The calendar is seeded from the current bound, so the dialog opens on it and the pick
        // changes only year, month and day.
        val calendar = Calendar.getInstance()
        calendar.time = date
        val dialog = DatePickerDialog(
            this,
            { _, year, month, dayOfMonth ->
                // 選んだ日の0時
                calendar.set(year, month, dayOfMonth)
                // setDate must run before setDateButtons, or the labels would show the old date.
                setDate(calendar.time)
                setDateButtons()
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        dialog.show()
    }
}
