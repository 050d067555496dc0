/*
 * Converts recipes between the network model and the database model. Every shared field is copied
 * unchanged except ingredients, which are a list on the network side and one comma-joined string
 * in the database. The two string helpers use the same comma delimiter as the recipe methods.
 */
package com.example.foodapp.utils

import com.example.foodapp.http.types.Recipe
import com.example.foodapp.database.recipe.Recipe as DatabaseRecipe

class DataClassMapper {
    // This class is used to map data classes that implement similar fields e.g. Recipe.class which exists in both http
    // and database. This class can map one to the other to allow for easy processing

    fun databaseToHttpRecipe(databaseRecipe: DatabaseRecipe): Recipe {
        // Ingredients are rebuilt by splitting on commas, so "egg,milk" becomes ["egg", "milk"],
        // and an empty string becomes a list holding one empty string.
        return Recipe(
            id = databaseRecipe.id,
            title = databaseRecipe.title,
            publisher = databaseRecipe.publisher,
            featuredImage = databaseRecipe.featuredImage,
            rating = databaseRecipe.rating,
            sourceUrl = databaseRecipe.sourceUrl,
            description = databaseRecipe.description,
            cookingInstructions = databaseRecipe.cookingInstructions,
            ingredients = databaseRecipe.ingredients.split(","),
            dateAdded = databaseRecipe.dateAdded,
            dateUpdated = databaseRecipe.dateUpdated,
            longDateAdded = databaseRecipe.longDateAdded,
            longDateUpdated = databaseRecipe.longDateUpdated
        )
    }

    fun httpToDatabaseRecipe(httpRecipe: Recipe): DatabaseRecipe {
        // Ingredients are joined with commas and no spaces, so ["egg", "milk"] gives "egg,milk";
        // isFavorite is always false in the result.
        return DatabaseRecipe(
            id = httpRecipe.id,
            title = httpRecipe.title,
            publisher = httpRecipe.publisher,
            featuredImage = httpRecipe.featuredImage,
            rating = httpRecipe.rating,
            sourceUrl = httpRecipe.sourceUrl,
            description = httpRecipe.description,
            cookingInstructions = httpRecipe.cookingInstructions,
            ingredients = httpRecipe.ingredients.joinToString(","),
            dateAdded = httpRecipe.dateAdded,
            dateUpdated = httpRecipe.dateUpdated,
            longDateAdded = httpRecipe.longDateAdded,
            longDateUpdated = httpRecipe.longDateUpdated,
            isFavorite = false,
        )
    }

    fun stringListToString(stringList: List<String>): String {
        return stringList.joinToString(",")
    }

    /**
     * This reverses stringListToString only when no item itself contains a comma, since ["a,b"]
     * joins to "a,b" and splits back into two items.
     */
    fun stringToStringList(string: String): List<String> {
        return string.split(",")
    }
}
