/*
 * Runs the DAO's queries directly on recipes(65), inserted shuffled so any order in the results
 * can only come from ORDER BY id. Recipes 20 and 21 are the favourites.
 */
package com.example.foodapp.database

import com.example.foodapp.AppTest
import com.example.foodapp.database.recipe.Recipe
import com.example.foodapp.utils.DataClassMapper
import org.junit.Assert.assertEquals
import org.junit.Test

class RecipeDaoTest : AppTest() {
    private fun ids(recipes: List<Recipe>) = recipes.map { it.id }

    @Test
    fun queriesPageInIdOrderAndFilterByFavouriteTitleAndIngredient() = db {
        dao.insertAll(recipes(65).map { DataClassMapper().httpToDatabaseRecipe(it) }.shuffled())
        dao.updateFavorite(20, true)
        dao.updateFavorite(21, true)
        // Limit 30, offset 30: the second page, ids 31 to 60.
        assertEquals((31..60).toList(), ids(dao.getAllRecipes(false, 30, 30)))
        assertEquals(listOf(20, 21), ids(dao.getAllRecipes(true, 30, 0)))
        // Titles with soup are 10, 20 and so on up to 60; skipping two leaves 30 and 40, and
        // "SOUP" shows that case is ignored.
        assertEquals(listOf(30, 40), ids(dao.getRecipesByTitle("SOUP", false, 2, 2)))
        assertEquals(listOf(20), ids(dao.getRecipesByTitle("soup", true, 30, 0)))
        // "Recipe 1" matches 1 and 11 to 19 (10 is Soup 10), and beef keeps only the odd ids.
        assertEquals(listOf(1, 11, 13, 15, 17, 19), ids(dao.getRecipesByTitleAndIngredient("Recipe 1", "beef", false, 30, 0)))
        // The empty title matches every row; of favourites 20 and 21, only the odd 21 has beef.
        assertEquals(listOf(21), ids(dao.getRecipesByTitleAndIngredient("", "BEEF", true, 30, 0)))
    }
}
