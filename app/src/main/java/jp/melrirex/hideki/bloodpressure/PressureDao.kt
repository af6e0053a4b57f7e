/*
 * A Room DAO over the single Pressure table. It reads all rows, one day, or an inclusive range by
 * the midnight date key, and it inserts, updates or deletes single rows or clears the table.
 */
package jp.melrirex.hideki.bloodpressure

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import java.util.Date

@Dao
interface PressureDao {
    // 新しい日付が先
    @Query("SELECT * FROM Pressure ORDER BY date DESC")
    fun getAll(): List<Pressure>

    /**
     * This returns a list and not a row: it is empty for a day with no entry and holds at most one
     * row, since date is the key.
     */
    @Query("SELECT * FROM Pressure WHERE date = :date")
    fun getData(date: Date): List<Pressure>

    // 両端を含み、古い日付が先
    @Query("SELECT * FROM Pressure WHERE date BETWEEN :start AND :end ORDER BY date ASC")
    fun getRangeData(start: Date, end: Date): List<Pressure>

    @Insert
    fun insert(pressure: Pressure)

    @Update
    fun update(pressure: Pressure)

    @Delete
    fun delete(pressure: Pressure)

    @Query("DELETE FROM Pressure")
    fun deleteAll()
}
