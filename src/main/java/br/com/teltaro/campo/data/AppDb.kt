/*
 * Room database for the os_dia table, at version 1 with no migrations, exposed as one instance
 * shared across the process.
 */
package br.com.teltaro.campo.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [OsDia::class], version = 1, exportSchema = false, autoMigrations = [])
abstract class AppDb : RoomDatabase() {
    abstract fun osDia(): OsDiaDao

    companion object {
        @Volatile private var instancia: AppDb? = null

        /**
         * The second null check inside the lock stops two racing callers from each building a
         * database, and applicationContext avoids holding an Activity.
         */
        fun get(context: Context): AppDb = instancia ?: synchronized(this) {
            instancia ?: Room.databaseBuilder(
                context.applicationContext,
                AppDb::class.java,
                "teltaro.db",
            ).build().also { instancia = it }
        }
    }
}
