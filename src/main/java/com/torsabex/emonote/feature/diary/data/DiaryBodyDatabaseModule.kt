/*
 * Hilt module that gives the app one shared diary body database, stored in "diary-body.db".
 */
package com.torsabex.emonote.feature.diary.data

import android.content.Context

import androidx.room.Room

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DiaryBodyDatabaseModule {

    @Provides
    @Singleton
    fun provideDiaryBodyDatabase(@ApplicationContext context: Context): DiaryBodyDatabase =
        Room.databaseBuilder(context, DiaryBodyDatabase::class.java, "diary-body.db").build()

    /**
     * This provider is not scoped, but every DAO it returns comes from that single database
     * instance.
     */
    @Provides
    fun provideDiaryBodyDao(database: DiaryBodyDatabase) = database.diaryBodyDao()
}
