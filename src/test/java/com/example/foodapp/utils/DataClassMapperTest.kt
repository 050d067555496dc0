/*
 * Checks DataClassMapper both ways on one API recipe. The ingredient list becomes "beef,potato"
 * with no spaces, a new stored recipe is not a favourite, and mapping back yields a recipe equal
 * in every field.
 */
package com.example.foodapp.utils

import com.example.foodapp.http.types.Recipe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class DataClassMapperTest {
    @Test
    fun mapsAnApiRecipeToTheStoredOneAndBack() {
        val apiRecipe = Recipe(7, "Beef Stew", "FoodApp", "stew.png", 5, "src", "desc", "cook", listOf("beef", "potato"), "a", "u", 1L, 2L)
        val stored = DataClassMapper().httpToDatabaseRecipe(apiRecipe)
        assertEquals("beef,potato", stored.ingredients)
        assertFalse(stored.isFavorite)
        assertEquals(apiRecipe, DataClassMapper().databaseToHttpRecipe(stored))
    }
}
