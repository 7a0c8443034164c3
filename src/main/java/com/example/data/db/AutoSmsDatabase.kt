/*
 * Defines the Room database over seven entity tables at version 3 and lazily builds one cached
 * instance for the process.
 */
package com.example.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [BlockedNumberEntity::class, SmsTemplateEntity::class, SmsLogEntity::class, ScheduleEntity::class, UserEntity::class, CouponEntity::class, ActivationCodeEntity::class],
    version = 3,
    exportSchema = false
)
abstract class AutoSmsDatabase : RoomDatabase() {
    abstract fun autoSmsDao(): AutoSmsDao

    companion object {
        @Volatile
        private var INSTANCE: AutoSmsDatabase? = null

        fun getDatabase(context: Context): AutoSmsDatabase {
            return INSTANCE ?: synchronized(this) {
                // Re-checks inside the lock so a thread that waited reuses the instance instead of
                // building another.
                INSTANCE?.let { return it }
                // The application context avoids holding an activity; destructive fallback wipes
                // all data on a version change that has no migration.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AutoSmsDatabase::class.java,
                    "auto_sms_database"
                )
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
