/*
 * Room database whose only table is recipes. getInstance opens it once per process as foodapp.db,
 * and every caller then shares that object and its RecipeDao.
 */
package com.example.foodapp.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.example.foodapp.database.recipe.Recipe
import com.example.foodapp.database.recipe.RecipeDao

/**
 * Version 1 with no exported schema: changing Recipe's columns needs a higher version and a
 * migration, or Room refuses to open an existing file.
 */
@Database(entities = [Recipe::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun recipeDao(): RecipeDao

    companion object {
        /**
         * Volatile, so a thread that reads instance outside the lock sees the finished database.
         * AppTest clears this field by reflection under the name instance, so renaming it breaks
         * the tests.
         */
        @Volatile
        private var instance: AppDatabase? = null

        // One database for the whole app, opened on first use.
        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // Checked again inside the lock: two threads that both saw null outside it would
                // otherwise each build a database.
                instance ?: Room.databaseBuilder(context, AppDatabase::class.java, "foodapp.db").build()
                    .also { instance = it }
            }
    }
}
