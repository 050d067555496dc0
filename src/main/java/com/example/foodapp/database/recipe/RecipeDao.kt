/*
 * Room generates these suspend queries on the recipes table. Callers page by passing limit and
 * offset, for example limit 30 and offset 30 for recipes 31 to 60. The favourite flag is changed
 * either alone or by rewriting the whole row.
 */
package com.example.foodapp.database.recipe

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

// Every list is in id order, so that pages of LIMIT/OFFSET neither repeat nor skip a recipe. onlyFavorites false
// means all recipes; titles and ingredients match anywhere, ignoring case as SQLite's LIKE does.
@Dao
interface RecipeDao {
    @Query("SELECT COUNT(*) FROM recipes")
    suspend fun getRecipesCount(): Int

    // Recipes already stored are kept as they are, favourite flag included.
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(recipes: List<Recipe>)

    /**
     * Writes only the flag, so the row's other columns stay as stored; an id with no row changes
     * nothing.
     */
    @Query("UPDATE recipes SET isFavorite = :isFavorite WHERE id = :id")
    suspend fun updateFavorite(id: Int, isFavorite: Boolean)

    /**
     * Rewrites every column of the row with this recipe's id, isFavorite included, so the stored
     * flag becomes whatever the passed object holds; a recipe whose id has no row changes nothing.
     */
    @Update
    suspend fun updateRecipe(recipe: Recipe)

    /**
     * null when no row has this id.
     */
    @Query("SELECT * FROM recipes WHERE id = :id")
    suspend fun getRecipe(id: Int): Recipe?

    @Query("SELECT * FROM recipes WHERE (:onlyFavorites = 0 OR isFavorite = 1) ORDER BY id LIMIT :limit OFFSET :offset")
    suspend fun getAllRecipes(onlyFavorites: Boolean, limit: Int, offset: Int): List<Recipe>

    /**
     * An empty title matches every row, since '%' || '' || '%' is just '%'. A % or _ inside title
     * acts as LIKE's wildcard, and "SOUP" matches "Soup 10".
     */
    @Query(
        "SELECT * FROM recipes WHERE title LIKE '%' || :title || '%' AND (:onlyFavorites = 0 OR isFavorite = 1) " +
            "ORDER BY id LIMIT :limit OFFSET :offset"
    )
    suspend fun getRecipesByTitle(title: String, onlyFavorites: Boolean, limit: Int, offset: Int): List<Recipe>

    /**
     * Both texts must match. Ingredients is the comma-joined string, so the ingredient can match
     * inside a name or across a comma, for example "beef,pot" matches "beef,potato".
     */
    @Query(
        "SELECT * FROM recipes WHERE title LIKE '%' || :title || '%' AND ingredients LIKE '%' || :ingredient || '%' " +
            "AND (:onlyFavorites = 0 OR isFavorite = 1) ORDER BY id LIMIT :limit OFFSET :offset"
    )
    suspend fun getRecipesByTitleAndIngredient(
        title: String,
        ingredient: String,
        onlyFavorites: Boolean,
        limit: Int,
        offset: Int
    ): List<Recipe>
}
