package me.quanebex.colorprism2.photo.core.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        LocalAssetEntity::class,
        AnalysisRecordEntity::class,
    ],
    version = 5,
    exportSchema = true,
)
abstract class PhotoDatabase : RoomDatabase() {
    abstract fun localAssetDao(): LocalAssetDao

    abstract fun analysisRecordDao(): AnalysisRecordDao

    companion object {
        private const val DATABASE_NAME = "colorprism-photo.db"

        /** The library and the analysis factories share one instance per application context. */
        private var opened: Pair<Context, PhotoDatabase>? = null

        fun create(context: Context): PhotoDatabase = synchronized(this) {
            // Each upgrade step from 1 to 5 has a migration and no destructive fallback is set, so
            // raising the version needs a matching migration added here.
            opened?.takeIf { it.first === context.applicationContext }?.second ?: Room
                .databaseBuilder(context.applicationContext, PhotoDatabase::class.java, DATABASE_NAME)
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
                .build()
                .also { opened = context.applicationContext to it }
        }
    }
}
