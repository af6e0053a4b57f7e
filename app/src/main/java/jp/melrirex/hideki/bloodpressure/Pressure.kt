package jp.melrirex.hideki.bloodpressure

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * One day's readings. The date, cut to midnight, is the key, so a day has at most one row.
 * A value of 0 means it was not entered.
 */
@Entity
data class Pressure(
    @PrimaryKey val date: Date,
    val memo: String,
    val press_asa_max: Int,
    val press_asa_min: Int,
    val press_yuu_max: Int,
    val press_yuu_min: Int,
    val pulse_asa: Int,
    val pulse_yuu: Int
)
