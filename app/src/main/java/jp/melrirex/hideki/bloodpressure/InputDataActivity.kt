/*
 * Lets the user enter two sets of max, min and pulse readings (asa and yoru) plus a memo for one
 * day, and stores them as one Pressure record per date. onCreate wires the views and takes the
 * starting date from the launching intent. onStart and the date picker both refill the fields from
 * the DAO for the current nowDate. Saving runs checkInputData, then saveData, then
 * showInterstitial, then finishes, so nothing is written unless validation passes.
 */
package jp.melrirex.hideki.bloodpressure

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.app.DatePickerDialog
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class InputDataActivity : AppCompatActivity() {
    private  lateinit var mPressureDao: PressureDao
    /**
     * The day being edited; set from the intent, replaced by the date picker, and read by setData
     * and saveData through justDate.
     */
    private  lateinit var nowDate: Date
    private  lateinit var dateButton: Button
    private  lateinit var asamax: EditText
    private  lateinit var asamin: EditText
    private  lateinit var asapulse: EditText
    private  lateinit var yorumax: EditText
    private  lateinit var yorumin: EditText
    private  lateinit var yorupulse: EditText
    private  lateinit var memo: EditText
    lateinit var mAdView : AdView

    /**
     * Stays null until the load callback delivers an ad, and is set back to null on failure, so
     * showInterstitial shows nothing in either case.
     */
    private var mInterstitialAd: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_data)

        mAdView = findViewById(R.id.adView2)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        // Load the interstitial ad with the same request
        InterstitialAd.load(this,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError){
                mInterstitialAd = null
            }
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                mInterstitialAd = interstitialAd
            }
        })

        // The same variable is reused below for the save button; the back button finishes without
        // saving.
        var  button: View = findViewById<ImageButton>(R.id.back_button_input)
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })

        button = findViewById<Button>(R.id.hozon_button)
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // A failed check leaves the activity open with an error dialog, so the user can
                // correct the input.
                if (checkInputData()){
                    saveData()
                    showInterstitial()
                    finish()
                }
            }
        })

        dateButton= findViewById<Button>(R.id.input_date_button)
        dateButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                showDatePicker()
            }
        })

        mPressureDao = PressureDatabase.getInstance(this).pressureDao()

        asamax = findViewById<EditText>(R.id.asa_kou_editTextNumber)
        asamin = findViewById<EditText>(R.id.asa_tei_editTextNumber)
        asapulse = findViewById<EditText>(R.id.asa_myaku_editTextNumber)
        yorumax = findViewById<EditText>(R.id.yoru_kou_editTextNumber)
        yorumin = findViewById<EditText>(R.id.yoru_tei_editTextNumber)
        yorupulse = findViewById<EditText>(R.id.yoru_myaku_editTextNumber)
        memo = findViewById<EditText>(R.id.memo_editTextTextMultiLine)

        // With no SELECT_DATE extra the default 0 gives the epoch instant rather than today.
        var millisecond = intent.getLongExtra(MainActivity.SELECT_DATE,0)
        nowDate = Date(millisecond)
    }

    override  fun onStart() {
        super.onStart()

        // The title always shows the current day, while the date button shows the selected
        // nowDate.
        val title_text = findViewById<TextView>(R.id.title_date_input)
        val today = Date()
        title_text.setText(DateFormatter(today).getDateString())

        dateButton.setText(DateFormatter(nowDate).getDateString())
        // Refilling here also restores the stored values when the activity returns to the
        // foreground.
        setData()
    }

    /**
     * Throttles the ad with a counter kept in SharedPreferences, so the count survives restarts.
     * Saves one to three move the count from 0 to 1, 2 and 3, and the fourth save finds 3 and
     * shows the ad. If no ad has loaded yet, the count stays at 3 and every later save tries again
     * until one is ready.
     */
    private  fun  showInterstitial(){
        val preferences = getSharedPreferences("BloodPressure", Context.MODE_PRIVATE)
        var count = preferences.getInt("interstitial", 0)
        val editor = preferences.edit()
        if (count >= 3){
            if (mInterstitialAd != null) {
                mInterstitialAd?.show(this)
                count = 0
                editor.putInt("interstitial", count)
                editor.apply()
            }
        } else {
            count = count + 1
            editor.putInt("interstitial", count)
            editor.apply()
        }
    }

    private fun showDatePicker(){
        val calendar = Calendar.getInstance()
        // The dialog opens on the currently selected day instead of today.
        calendar.setTime(nowDate)
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
        val dialog = DatePickerDialog(
            this,
            object : DatePickerDialog.OnDateSetListener{
                override  fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                    // Calendar months count from zero, so the picker's month gets 1 added before
                    // the string is handed to DateFormatter.
                    val dateString = String.format("%4d%2d%2d", year, month + 1, dayOfMonth)
                    nowDate = DateFormatter(dateString).getDate()
                    dateButton.setText(DateFormatter(nowDate).getDateString())
                    // Reloads the fields so they show the record of the newly chosen day, or
                    // blanks if it has none.
                    setData()
                }
            },
            year,
            month,
            dayOfMonth
        )
        dialog.show()
    }

    private  fun setData(){
        // Only the first record for the day is used; the lookup key has its time of day removed,
        // the same way as in saveData.
        val pressures = mPressureDao.getData(justDate(nowDate))
        // Every field is cleared so that values from a previously shown date do not carry over
        // into a day with no record.
        if (pressures.isEmpty()){
            asamax.setText("")
            asamin.setText("")
            asapulse.setText("")
            yorumax.setText("")
            yorumin.setText("")
            yorupulse.setText("")
            memo.setText("")
        } else {
            val pressure = pressures.first()
            // saveData stores an empty field as 0, so 0 is shown as an empty field rather than as
            // a reading.
            if (pressure.press_asa_max != 0) {
                asamax.setText(pressure.press_asa_max.toString())
            }  else {
                asamax.setText("")
            }
            if (pressure.press_asa_min != 0) {
                asamin.setText(pressure.press_asa_min.toString())
            }  else {
                asamin.setText("")
            }
            if (pressure.pulse_asa != 0) {
                asapulse.setText(pressure.pulse_asa.toString())
            }  else {
                asapulse.setText("")
            }
            if (pressure.press_yuu_max != 0) {
                yorumax.setText(pressure.press_yuu_max.toString())
            }  else {
                yorumax.setText("")
            }
            if (pressure.press_yuu_min != 0) {
                yorumin.setText(pressure.press_yuu_min.toString())
            }  else {
                yorumin.setText("")
            }
            if (pressure.pulse_yuu != 0) {
                yorupulse.setText(pressure.pulse_yuu.toString())
            }  else {
                yorupulse.setText("")
            }
            if (pressure.memo.length > 0) {
                memo.setText(pressure.memo)
            }  else {
                memo.setText("")
            }
        }
    }

    /**
     * Returns false after showing a dialog for the first problem found, checking in the order asa
     * max, min, pulse, then yoru max, min, pulse. The memo is never checked.
     */
    private fun  checkInputData():Boolean {
        // The record is refused only when all six numeric fields are empty; a memo alone does not
        // count, and one filled field is enough to pass.
        if (asamax.text.length == 0 && asamin.text.length == 0 && asapulse.text.length == 0 
            && yorumax.text.length == 0 && yorumin.text.length == 0 && yorupulse.text.length == 0){
                AlertDialog.Builder(this)
                    .setTitle("エラー")
                    .setMessage("血圧データが入力されていません")
                    .setPositiveButton("OK", object : DialogInterface.OnClickListener {
                        override  fun onClick(dialog: DialogInterface, which:Int) {

                        }
                    })
                    .show()
                return  false
        }
        // Each non-empty numeric field must be at most 500; 500 passes and 501 is refused.
        if (asamax.text.length > 0) {
            if (asamax.text.toString().toInt() > 500){
                AlertDialog.Builder(this)
                    .setTitle("エラー")
                    .setMessage("入力データが正しくありません")
                    .setPositiveButton("OK", object : DialogInterface.OnClickListener {
                        override  fun onClick(dialog: DialogInterface, which:Int) {

                        }
                    })
                    .show()
                return  false
            }
        }
        if (asamin.text.length > 0) {
            if (asamin.text.toString().toInt() > 500){
                AlertDialog.Builder(this)
                    .setTitle("エラー")
                    .setMessage("入力データが正しくありません")
                    .setPositiveButton("OK", object : DialogInterface.OnClickListener {
                        override  fun onClick(dialog: DialogInterface, which:Int) {

                        }
                    })
                    .show()
                return  false
            }
        }
        if (asapulse.text.length > 0) {
            if (asapulse.text.toString().toInt() > 500){
                AlertDialog.Builder(this)
                    .setTitle("エラー")
                    .setMessage("入力データが正しくありません")
                    .setPositiveButton("OK", object : DialogInterface.OnClickListener {
                        override  fun onClick(dialog: DialogInterface, which:Int) {

                        }
                    })
                    .show()
                return  false
            }
        }
        if (yorumax.text.length > 0) {
            if (yorumax.text.toString().toInt() > 500){
                AlertDialog.Builder(this)
                    .setTitle("エラー")
                    .setMessage("入力データが正しくありません")
                    .setPositiveButton("OK", object : DialogInterface.OnClickListener {
                        override  fun onClick(dialog: DialogInterface, which:Int) {

                        }
                    })
                    .show()
                return  false
            }
        }
        if (yorumin.text.length > 0) {
            if (yorumin.text.toString().toInt() > 500){
                AlertDialog.Builder(this)
                    .setTitle("エラー")
                    .setMessage("入力データが正しくありません")
                    .setPositiveButton("OK", object : DialogInterface.OnClickListener {
                        override  fun onClick(dialog: DialogInterface, which:Int) {

                        }
                    })
                    .show()
                return  false
            }
        }
        if (yorupulse.text.length > 0) {
            if (yorupulse.text.toString().toInt() > 500){
                AlertDialog.Builder(this)
                    .setTitle("エラー")
                    .setMessage("入力データが正しくありません")
                    .setPositiveButton("OK", object : DialogInterface.OnClickListener {
                        override  fun onClick(dialog: DialogInterface, which:Int) {

                        }
                    })
                    .show()
                return  false
            }
        }

        return true
    }

    /**
     * Turns every empty numeric field into 0 so each reading becomes an Int, then inserts or
     * updates depending on whether the day already has a record. For example, only asa max 120 and
     * asa min 80 are saved as 120 and 80, with 0 in the other four readings.
     */
    private fun saveData(){
        // The time of day is stripped, so all saves for the same day share one key whatever time
        // nowDate carries.
        val date = justDate(nowDate)
        val asamax_text = asamax.text.toString()
        var press_asa_max = if (asamax_text.length == 0) "0" else asamax_text
        val asamin_text = asamin.text.toString()
        val press_asa_min = if (asamin_text.length == 0) "0" else asamin_text
        val asapulse_text = asapulse.text.toString()
        val pulse_asa = if (asapulse_text.length == 0) "0" else asapulse_text
        val yorumax_text = yorumax.text.toString()
        val press_yuu_max = if (yorumax_text.length == 0) "0" else yorumax_text
        val yorumin_text = yorumin.text.toString()
        val press_yuu_min = if (yorumin_text.length == 0) "0" else yorumin_text
        val yorupulse_text = yorupulse.text.toString()
        val pulse_yuu = if (yorupulse_text.length == 0) "0" else yorupulse_text
        val memo_text = memo.text.toString()
        // An empty memo is kept as an empty string; setData shows it as an empty field again.
        val memo = if (memo_text.length == 0) "" else memo_text

        // Arguments are passed as the asa max and min, then the yuu max and min, then the two
        // pulses, which is not the order the fields appear above.
        val data = Pressure(
            date, memo, press_asa_max.toInt(),press_asa_min.toInt(),
            press_yuu_max.toInt(),press_yuu_min.toInt(),pulse_asa.toInt(), pulse_yuu.toInt()
        )
        // Looked up again with the same stripped date, so a second save on the same day updates
        // the record instead of adding another one.
        val pressures = mPressureDao.getData(date)

        if (pressures.isEmpty()){
            mPressureDao.insert(data)
        } else {
            mPressureDao.update(data)
        }
    }

    /**
     * Formats the date as year, month and day only and parses it back, giving midnight of that day
     * in the default time zone. For example, 14:30 on some day becomes 00:00 on the same day. If
     * parsing returns null, the original date with its time is returned.
     */
    fun justDate(date: Date): Date {
        val justDateFormat = SimpleDateFormat("yyyyMMdd", Locale.JAPAN)
        val dateStr = justDateFormat.format(date)
        return justDateFormat.parse(dateStr) ?: date
    }
}
