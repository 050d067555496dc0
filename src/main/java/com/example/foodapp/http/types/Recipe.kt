package com.example.foodapp.http.types

// A recipe as the recipe API sends it.
data class Recipe(
    val id: Int,
    val title: String,
    val publisher: String,
    val featuredImage: String,
    val rating: Int,
    val sourceUrl: String,
    val description: String,
    val cookingInstructions: String,
    val ingredients: List<String>,
    val dateAdded: String,
    val dateUpdated: String,
    val longDateAdded: Long,
    val longDateUpdated: Long,
)
