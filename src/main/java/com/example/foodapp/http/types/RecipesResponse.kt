package com.example.foodapp.http.types

// One page of the recipe API: the total count of recipes, the next page's address (empty on the last page) and
// this page's recipes (30 a page).
data class RecipesResponse(
    val count: Int,
    val next: String?,
    val recipes: List<Recipe>,
)
