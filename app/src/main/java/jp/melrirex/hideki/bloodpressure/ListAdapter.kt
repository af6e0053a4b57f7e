/*
 * Shows a list of Pressure records as rows of a list view, one row per record. getView inflates
 * item_pressure, or reuses a recycled row, and fills it with four things: the date as month/day
 * with a Japanese weekday abbreviation, the morning reading, the evening reading and the memo.
 * getCount, getItem and getView all read the same PressureList field. refresh swaps that field for
 * a new list and notifies observers, so the list view asks for its rows again from the new data.
 */
package jp.melrirex.hideki.bloodpressure

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

// ListAdapterクラスを定義し、BaseAdapterを継承します
class ListAdapter(private val context: Context, private var PressureList: List<Pressure>) : BaseAdapter() {
    // LayoutInflaterオブジェクトを取得します
    private val layoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    // データ数を返します
    override fun getCount(): Int {
        return PressureList.size
    }

    // データオブジェクトを返します
    override fun getItem(position: Int): Any {
        return PressureList[position]
    }

    // データIDを返します
    override fun getItemId(position: Int): Long {
        // The id is just the row position, so it follows the position and not the record after a
        // refresh reorders the list.
        return position.toLong()
    }

    // Viewを返します
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Viewがnullの場合はinflate()でViewを生成します
        val view = convertView ?: layoutInflater.inflate(R.layout.item_pressure, parent, false)
        // item_pressureのTextViewを取得します
        val textViewDate = view.findViewById<TextView>(R.id.row_date)
        val textViewAsa = view.findViewById<TextView>(R.id.row_asa)
        val textViewYoru = view.findViewById<TextView>(R.id.row_yoru)
        val textViewMemo = view.findViewById<TextView>(R.id.row_memo)

        // TextViewにListViewに表示するデータを設定します
        val pressure = PressureList[position]
        val cal = Calendar.getInstance()
        cal.time = pressure.date
        // Calendar.MONTH counts from zero, so a March date gives 2 and is shown as 3.
        val month = cal.get(Calendar.MONTH) + 1
        val day = cal.get(Calendar.DAY_OF_MONTH)
        val dowName = SimpleDateFormat("EEE", Locale.JAPAN).format(pressure.date)
        val dow = cal.get(Calendar.DAY_OF_WEEK)
        // 土曜日は青、日曜日は赤で表示します
        if (dow==Calendar.SATURDAY) {
            textViewDate.setTextColor(context.resources.getColor(R.color.date_label_blue, context.theme))
        } else if(dow==Calendar.SUNDAY) {
            textViewDate.setTextColor(context.resources.getColor(R.color.date_label_red, context.theme))
        } else {
            textViewDate.setTextColor(context.resources.getColor(R.color.date_label_black, context.theme))
        }
        // For 5 March on a Tuesday this gives "3/5(火)".
        var str = String.format("%d/%d(%s)", month, day, dowName)
        textViewDate.text = str

        // The text is black only when both morning values are below their limits: 134/84 stays
        // black, while 135/80 or 120/85 turns red. An empty 0/0 reading also counts as black.
        if (PressureList[position].press_asa_max<135 && PressureList[position].press_asa_min<85){
            textViewAsa.setTextColor(context.resources.getColor(R.color.date_label_black, context.theme))
        } else {
            textViewAsa.setTextColor(context.resources.getColor(R.color.date_label_red, context.theme))
        }
        // All three values being zero means no morning reading was entered, so the cell is cleared
        // rather than showing "0 / 0 (0)". Clearing matters because a reused row may still hold
        // old text.
        if (PressureList[position].press_asa_max==0 && PressureList[position].press_asa_min==0 && PressureList[position].pulse_asa==0){
            textViewAsa.setText("")
        } else {
            str = String.format("%d / %d (%d)",
                PressureList[position].press_asa_max,
                PressureList[position].press_asa_min,
                PressureList[position].pulse_asa
            )
            textViewAsa.text = str
        }

        // The evening reading uses the same 135 and 85 limits as the morning one.
        if (PressureList[position].press_yuu_max < 135 && PressureList[position].press_yuu_min < 85) {
            textViewYoru.setTextColor(
                context.resources.getColor(
                    R.color.date_label_black,
                    context.theme
                )
            )
        } else {
            textViewYoru.setTextColor(
                context.resources.getColor(
                    R.color.date_label_red,
                    context.theme
                )
            )
        }
        // All-zero evening values are blanked the same way as the morning ones.
        if (PressureList[position].press_yuu_max==0 && PressureList[position].press_yuu_min==0 && PressureList[position].pulse_yuu==0){
            textViewYoru.setText("")
        } else {
            str = String.format("%d / %d (%d)",
                PressureList[position].press_yuu_max,
                PressureList[position].press_yuu_min,
                PressureList[position].pulse_yuu
            )
            textViewYoru.text = str
        }

        textViewMemo.setTextColor(context.resources.getColor(R.color.date_label_black, context.theme))
        textViewMemo.text = PressureList[position].memo

        return view
    }

    /**
     * Call this from the UI thread with the new data; notifyDataSetChanged makes the list view
     * fetch getCount and getView again.
     */
    fun refresh(newList: List<Pressure>) {
        PressureList = newList
        notifyDataSetChanged()
    }
}
