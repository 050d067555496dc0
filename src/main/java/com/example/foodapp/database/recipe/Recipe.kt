package com.example.foodapp.database.recipe

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

// A stored recipe: the API's fields, the ingredients as one comma-joined string, and the user's favourite flag.
// Serializable, since RecipeListScreen keeps its loaded recipes with rememberSaveable.
@Entity(tableName = "recipes")
data class Recipe(
    @PrimaryKey val id: Int,
    val title: String,
    val publisher: String,
    val featuredImage: String,
    val rating: Int,
    val sourceUrl: String,
    val description: String,
    val cookingInstructions: String,
    val ingredients: String,
    val dateAdded: String,
    val dateUpdated: String,
    val longDateAdded: Long,
    val longDateUpdated: Long,
    var isFavorite: Boolean,
) : Serializable
