/*
 * Main screen that lists every saved blood-pressure record and draws them as a graph that scrolls
 * sideways, with buttons that open the input, aggregate and menu screens. onCreate wires up the
 * buttons, the list listeners, the DAO and the adapter. onStart then calls getAllPressure, which
 * reloads the records, refreshes the adapter and rebuilds both graph views. In getAllPressure,
 * getGraphWidth must run before either graph view receives mData, because it is the only place
 * that assigns mData. The morning, evening and both buttons write four boolean flags to the
 * "BloodPressure" preferences and then invalidate the current graph view so it redraws.
 */
package jp.melrirex.hideki.bloodpressure

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import java.util.Calendar
import java.util.Date

class MainActivity : AppCompatActivity() {
    //広告用
    lateinit var mAdView : AdView

    companion object {
        /**
         * Intent extra key for a date sent to InputDataActivity as epoch milliseconds (Date.time).
         */
        const val SELECT_DATE = "jp.melrirex.hideki.bloodpressure.SELECTDATE"
    }
    private lateinit var listview: ListView
    private lateinit var mPressureDao: PressureDao
    /**
     * getGraphWidth takes last() as the oldest record and first() as the newest, so this list must
     * keep the order that getAll returns.
     */
    private var mPressureList = listOf<Pressure>()
    private lateinit var mAdapter: ListAdapter

    private lateinit var mainGraphView: MainGraphView
    private lateinit var graphLayout: LinearLayout
    private lateinit var leftGraphLayout: LinearLayout

    /**
     * Assigned only in getGraphWidth, so it is uninitialized until getAllPressure has run once
     * from onStart.
     */
    private lateinit var mData: MyData
    private lateinit var horizontalScrollView: HorizontalScrollView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        //広告用
        MobileAds.initialize(this)
        mAdView = findViewById(R.id.adView1)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        val mInput = findViewById<Button>(R.id.input_button)
        mInput.setOnClickListener{
            val inputActivity = Intent(this, InputDataActivity::class.java)
            // A new entry from this button defaults to the current moment.
            inputActivity.putExtra(SELECT_DATE, Date().time)
            startActivity(inputActivity)
        }
        val mAggregate = findViewById<Button>(R.id.aggregate_button)
        mAggregate.setOnClickListener{
            val aggregateActivity = Intent(this, AggregateActivity::class.java)
            startActivity(aggregateActivity)
        }
        val mMenu = findViewById<Button>(R.id.menu_button)
        mMenu.setOnClickListener{
            val menuActivity = Intent(this, MenuActivity::class.java)
            startActivity(menuActivity)
        }

        val pref = getSharedPreferences("BloodPressure", MODE_PRIVATE)
        // The three graph listeners share this one editor. Each writes all four flags before
        // apply(), so the stored set is always one of the three button combinations.
        val editor = pref.edit()
        val mGraphAsa = findViewById<Button>(R.id.graph_button_asa)
        mGraphAsa.setOnClickListener{
            editor.putBoolean("asaPressureMax", true)
            editor.putBoolean("asaPressureMin", true)
            editor.putBoolean("yoruPressureMax", false)
            editor.putBoolean("yoruPressureMin", false)
            editor.apply()
            // mainGraphView is replaced on every getAllPressure, so only the view created most
            // recently is redrawn.
            mainGraphView.invalidate()
        }
        val mGraphYoru = findViewById<Button>(R.id.graph_button_yoru)
        mGraphYoru.setOnClickListener{
            editor.putBoolean("asaPressureMax", false)
            editor.putBoolean("asaPressureMin", false)
            editor.putBoolean("yoruPressureMax", true)
            editor.putBoolean("yoruPressureMin", true)
            editor.apply()
            mainGraphView.invalidate()
        }
        val mGraphAsaban = findViewById<Button>(R.id.graph_button_asaban)
        mGraphAsaban.setOnClickListener{
            editor.putBoolean("asaPressureMax", true)
            editor.putBoolean("asaPressureMin", true)
            editor.putBoolean("yoruPressureMax", true)
            editor.putBoolean("yoruPressureMin", true)
            editor.apply()
            mainGraphView.invalidate()
        }

        listview = findViewById(R.id.main_list_view)

        // position indexes mPressureList directly. This matches the rows because getAllPressure
        // hands the same list to the adapter. A tap opens the input screen for that record's date.
        listview.setOnItemClickListener { parent, view, position, id ->
            val date = mPressureList[position].date
            val inputActivity = Intent(this, InputDataActivity::class.java)
            inputActivity.putExtra(SELECT_DATE, date.time)
            startActivity(inputActivity)
        }

        listview.setOnItemLongClickListener { parent, view, position, id ->
            deleteDataOnLongClick(position)
            // Returning true consumes the long press, so the item click listener does not also
            // fire.
            return@setOnItemLongClickListener true
        }

        mPressureDao = PressureDatabase.getInstance(this).pressureDao()
        // The adapter starts with the empty initial list and is filled when onStart calls
        // getAllPressure.
        mAdapter = ListAdapter(this, mPressureList)
        listview.adapter = mAdapter
        graphLayout = findViewById(R.id.graphLayout)
        leftGraphLayout = findViewById(R.id.leftGraphLayout)
        horizontalScrollView = findViewById(R.id.horizontalScrollView)
    }

    //test code
    private fun testVersion() {
        createTestData()
    }

    //test code
    private fun createTestData(){

        //見やすいようにデータの時間を全部0にする
        val calendar = Calendar.getInstance()
        // justDate on a new InputDataActivity instance gives today's date used as the start date.
        calendar.time = InputDataActivity().justDate(Date())

        // Each of the 11 passes saves six records, each one day before the last, which gives 66
        // records on consecutive days ending today.
        for (i in 0 .. 10){
            //test data
            saveTestData(calendar.time, 120, 80, 70, 130, 90, 80, "メモが書けます")

            //一日前にする
            calendar.add(Calendar.DATE, -1)
            //test data
            saveTestData(calendar.time, 115, 75, 65, 125, 80, 75, "メモが書けます")
            //一日前にする
            calendar.add(Calendar.DATE, -1)

            //test data
            saveTestData(calendar.time, 118, 78, 70, 128, 83, 80, "メモが書けます")
            //一日前にする
            calendar.add(Calendar.DATE, -1)

            //test data
            saveTestData(calendar.time, 110, 73, 65, 120, 78, 75, "メモが書けます")
            //一日前にする
            calendar.add(Calendar.DATE, -1)

            //test data
            saveTestData(calendar.time, 115, 75, 70, 125, 80, 80, "メモが書けます")
            //一日前にする
            calendar.add(Calendar.DATE, -1)

            //test data
            saveTestData(calendar.time, 108, 68, 65, 118, 73, 75, "メモが書けます")
            //一日前にする
            calendar.add(Calendar.DATE, -1)
        }
    }

    //test code
    private fun saveTestData(date: Date, asamax: Int, asamin: Int, asapulse: Int, yorumax: Int, yorumin: Int, yorupulse: Int, memo: String){
        // The constructor takes the arguments in a different order from this method: date, memo,
        // both maxima, both minima, then both pulses.
        val mPressure = Pressure(date, memo, asamax, asamin, yorumax, yorumin, asapulse, yorupulse)
        //insert or update
        if (mPressureDao.getData(date).isEmpty()){
            //test data
            mPressureDao.insert(mPressure)
        }else{
            //test data
            mPressureDao.update(mPressure)
        }
    }

    private fun deleteDataOnLongClick(position: Int){

        // Queries again by the tapped row's date and uses the first match. If the result is empty,
        // first() throws NoSuchElementException.
        val deleteList = mPressureDao.getData(mPressureList[position].date)
        val deleteDate = DateFormatter(deleteList.first().date)

        // The title shows the record's date. Only the positive button deletes, and it then calls
        // getAllPressure so the list and graphs no longer show the record.
        AlertDialog.Builder(this)
            .setTitle(deleteDate.getDateString())
            .setMessage("削除してもよろしいですか？")
            .setPositiveButton("削除する") { dialog, which ->
                mPressureDao.delete(deleteList.first())
                //一覧をリフレッシュ
                getAllPressure()
            }
            .setNegativeButton("キャンセル") { dialog, which ->
            }
            .show()
    }

    override fun onStart() {
        super.onStart()
        val dateOfTitle = findViewById<TextView>(R.id.title_date_main)
        val dateFormatter = DateFormatter(Date())
        // Runs each time the activity becomes visible, so the title date stays current. Calling
        // getAllPressure here also shows changes saved in InputDataActivity after returning from
        // it.
        dateOfTitle.text = dateFormatter.getDateString()

        getAllPressure()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Scrolls the graph fully to the right so the newest days are visible whenever the
            // window regains focus.
            horizontalScrollView.fullScroll(View.FOCUS_RIGHT)
        }
    }

    private fun getAllPressure(){
        mPressureList = mPressureDao.getAll()
        mAdapter.refresh(mPressureList)
        // Old graph views are removed before new ones are added, otherwise each refresh would
        // stack another view.
        graphLayout.removeAllViews()
        //Viewの大きさを最大のデータ幅と同じにしたい
        val graphWidth = getGraphWidth()

        //グラフ用のViewを作成
        mainGraphView = MainGraphView(this)
        // getGraphWidth, called just above, has already rebuilt mData, so these views get values
        // computed from the current list.
        mainGraphView.setPressureList(mPressureList)
        mainGraphView.setMyData(mData)
        val param = ViewGroup.LayoutParams(
            graphWidth,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        mainGraphView.layoutParams = param
        graphLayout.addView(mainGraphView)

        //グラフ左フレーム用のView
        leftGraphLayout.removeAllViews()
        val leftGraphView = LeftGraphView(this)
        leftGraphView.setMyData(mData)
        leftGraphView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        leftGraphLayout.addView(leftGraphView)
    }

    private fun getGraphWidth():Int {
        val graphWidth:Int
        //初回入力
        if (mPressureList.isEmpty()){
            // With no records the graph is the screen width minus 20 dp. For example, 1080 px at
            // density 3 gives 1020. mData then has null dates and no scale ticks.
            graphWidth =
                (resources.displayMetrics.widthPixels - 20 *
                        resources.displayMetrics.density).toInt()
            mData = MyData(null, null, graphWidth, 0, 0, mutableListOf<Int>())
            return graphWidth
        }
        val olderDateOfAll = mPressureList.last().date

        // The right edge is today at 0:00 unless a record carries a later date.
        var newerDateOfAll = InputDataActivity().justDate(Date()) //今日のデータ（0時にする）
        if (newerDateOfAll < mPressureList.first().date){
            newerDateOfAll = mPressureList.first().date
        }
        // Integer division truncates to whole days. For a span of 10 days the width is 10*33+50+60
        // = 440, and the 1020 px screen width wins below. For 40 days it is 1320+50+60 = 1430,
        // which is wider and is used.
        val diffDay = ((newerDateOfAll.time - olderDateOfAll.time) / (1000 * 60 * 60 * 24)).toInt()
        val daysWidth = (diffDay * 33f).toInt() + 50
        val marginWidth = 60 //左右の30ずつのマージン
        val calculatedWidth = daysWidth + marginWidth
        val fullWidth =
            (resources.displayMetrics.widthPixels - 20 *
                    resources.displayMetrics.density)

        if (calculatedWidth < fullWidth){
            graphWidth = fullWidth.toInt()
        }else{
            graphWidth = calculatedWidth
        }

        //血圧の最大値と最小値を求める（0は未入力として除く）
        var pressureMax = 0
        // 999 is a sentinel that any real minimum replaces. Maxima come only from the max fields
        // and minima only from the min fields, and zeros are skipped as empty.
        var pressureMin = 999
        for (i in 0 until mPressureList.size){
            if (mPressureList[i].press_asa_max != 0){
                if (mPressureList[i].press_asa_max > pressureMax){
                    pressureMax = mPressureList[i].press_asa_max
                }
            }
            if (mPressureList[i].press_yuu_max != 0){
                if (mPressureList[i].press_yuu_max > pressureMax){
                    pressureMax = mPressureList[i].press_yuu_max
                }
            }
            if (mPressureList[i].press_asa_min != 0){
                if (mPressureList[i].press_asa_min < pressureMin){
                    pressureMin = mPressureList[i].press_asa_min
                }
            }
            if (mPressureList[i].press_yuu_min != 0){
                if (mPressureList[i].press_yuu_min < pressureMin){
                    pressureMin = mPressureList[i].press_yuu_min
                }
            }
        }

        //上下に5ずつのマージン
        if (pressureMin == 999){
            // If no nonzero minimum exists, the floor starts at 0 and becomes -5 after the margin.
            pressureMin = 0
        }
        pressureMin -= 5
        pressureMax += 5

        val verticalUnit = 10
        // Top rounds up past the padded maximum and bottom rounds down. For example, max 135
        // becomes 140 with the margin, so top is 150. Min 68 becomes 63, so bottom is 60. The
        // range of 90 then chooses a tick step of 10.
        val topLinePressure = (pressureMax / verticalUnit) * verticalUnit + verticalUnit
        val bottomLinePressure = (pressureMin / verticalUnit) * verticalUnit
        val pressureRange = topLinePressure - bottomLinePressure

        //目盛りの間隔
        val lineSegment = when {
            pressureRange < 20 -> 1
            pressureRange < 30 -> 2
            pressureRange < 50 -> 5
            pressureRange < 130 -> 10
            pressureRange < 200 -> 20
            pressureRange < 300 -> 30
            pressureRange < 400 -> 40
            else -> 50
        }

        val pressureList = mutableListOf<Int>()
        // Ticks run from the bottom upward and stop before the top, so the example above gives 60,
        // 70 … 140. If the padded extremes are equal, only one tick at the bottom is kept.
        if (pressureMax != pressureMin){
            var dataPressure = bottomLinePressure
            while (dataPressure < topLinePressure){
                pressureList.add(dataPressure)
                dataPressure += lineSegment
            }
        }else{
            //最大値と最小値が同じ値のとき
            pressureList.add(bottomLinePressure)
        }
        // This one object carries the date span, width, padded extremes and tick values to both
        // MainGraphView and LeftGraphView.
        mData = MyData(olderDateOfAll, newerDateOfAll, graphWidth, pressureMin, pressureMax, pressureList)
        return graphWidth
    }
}
