/*
 * Lets Room store Date fields as Long millisecond timestamps and read them back, passing null
 * through unchanged in both directions.
 */
package jp.melrirex.hideki.bloodpressure

import androidx.room.TypeConverter
import java.util.Date

class DateConverter {
    //timestampからDateを作る
    @TypeConverter
    fun longToDate(value: Long?): Date? {
        return value?.let { Date(it) }
    }

    //Dateからtimestampを取り出す
    @TypeConverter
    fun dateToLong(date: Date?): Long? {
        return date?.time
    }

}
