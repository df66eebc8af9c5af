package com.torsabex.emonote.feature.diary.data

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Room database holding only the diary body table, at schema version 1, and exposing its DAO.
 */
@Database(entities = [DiaryBodyEntity::class], version = 1, exportSchema = false)
abstract class DiaryBodyDatabase : RoomDatabase() {
    abstract fun diaryBodyDao(): DiaryBodyDao
}
