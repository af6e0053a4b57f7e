/*
 * Each instance converts in one direction only. The Date constructor fills only the display
 * string, and the String constructor fills only the parsed Date. Calling the other getter throws
 * NullPointerException through !!.
 */
package jp.melrirex.hideki.bloodpressure

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DateFormatter {
    private var mDate: Date? = null
    private var mDateString: String? = null
    constructor(date: Date) {
        //Date型を受け取りString型に変換
        mDateString = SimpleDateFormat("yyyy年MM月dd日(EEE)", Locale.JAPAN).format(date)
        }
    constructor(string: String) {
        //String型を受け取りDate型に変換
        mDate = SimpleDateFormat("yyyyMMdd", Locale.JAPAN).parse(string)
    }
    fun getDate(): Date {
        return mDate!!
    }
    fun getDateString(): String {
        return mDateString!!
    }
}
