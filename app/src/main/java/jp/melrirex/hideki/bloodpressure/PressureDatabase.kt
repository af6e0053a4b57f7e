/*
 * Keeps one Room database over Pressure rows for the whole process. It is built lazily under a
 * lock and allows queries on the main thread.
 */
package jp.melrirex.hideki.bloodpressure

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [Pressure::class], version = 1, exportSchema = false)
@TypeConverters(DateConverter::class)
abstract class PressureDatabase : RoomDatabase() {
    abstract fun pressureDao(): PressureDao

    companion object {
        @Volatile
        private var instance: PressureDatabase? = null

        // Every screen queries on the main thread.
        fun getInstance(context: Context): PressureDatabase =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both passed the
                // first check from building two databases. The application context keeps an
                // Activity from being held.
                instance ?: Room.databaseBuilder(context.applicationContext, PressureDatabase::class.java, "pressure.db")
                    .allowMainThreadQueries()
                    .build().also { instance = it }
            }
    }
}
