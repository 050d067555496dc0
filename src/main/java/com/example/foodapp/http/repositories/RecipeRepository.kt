/*
 * Talks to the recipe API over HTTP with Retrofit. RecipeApi declares the two endpoints, and
 * RecipeRepository builds their implementation, with Gson turning JSON into the http.types
 * classes. Its suspend functions hand the results to callers.
 */
package com.example.foodapp.http.repositories

import com.example.foodapp.http.types.Recipe
import com.example.foodapp.http.types.RecipesResponse
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

// The recipe API's calls. Retrofit runs them on OkHttp's threads, off the main thread.
private interface RecipeApi {
    /**
     * Returns the parsed body directly, so a non-2xx answer such as 404 throws Retrofit's
     * HttpException instead of returning.
     */
    @GET("recipes")
    suspend fun getRecipes(@Query("page") page: Int): RecipesResponse

    /**
     * Wrapped in Response, so a 404 comes back as a value rather than an exception.
     */
    @GET("recipes/{id}")
    suspend fun getRecipeById(@Path("id") id: Int): Response<Recipe>
}

/**
 * The base address is read when an instance is built, so setting foodapp.api.url later affects
 * only repositories created afterwards. Retrofit rejects a base address that does not end with
 * "/".
 */
class RecipeRepository {
    // The API's base address is one setting: the system property foodapp.api.url.
    private val api = Retrofit.Builder()
        .baseUrl(System.getProperty("foodapp.api.url", "http://localhost:8080/"))
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(RecipeApi::class.java)

    /**
     * Network failures and HTTP errors reach the caller as exceptions; nothing is caught here.
     */
    suspend fun getRecipes(page: Int): RecipesResponse = api.getRecipes(page)

    // null when the API has no recipe with this id
    suspend fun getRecipeById(id: Int): Recipe? = api.getRecipeById(id).body()

    private companion object {
        // One OkHttpClient shared by all repositories, so they share its connection pool and
        // threads.
        val client = OkHttpClient()
    }
}
