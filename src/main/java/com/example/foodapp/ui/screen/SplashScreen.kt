/*
 * Shows the app logo on a splash screen while it fills the local recipe database from the remote
 * repository, then opens the "search" route. On first composition a launched effect calls the
 * nested loader. When the database is empty, the loader pages through the whole remote list, maps
 * each item to the database type, inserts everything in one call and navigates. Otherwise it reads
 * page 1 only to compare counts and downloads just the pages that can hold newer recipes. The
 * loader and the UI share two remembered states: a progress percentage shown under the spinner,
 * and an error flag that swaps the spinner for Retry and "Go to search" buttons.
 */
package com.example.foodapp.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.foodapp.R
import com.example.foodapp.database.AppDatabase
import com.example.foodapp.database.recipe.Recipe
import com.example.foodapp.database.recipe.RecipeDao
import com.example.foodapp.http.repositories.RecipeRepository
import com.example.foodapp.utils.DataClassMapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
fun SplashScreen(
    navController: NavHostController
) {
    val context = LocalContext.current
    val database = AppDatabase.getInstance(context.applicationContext)
    val recipeDao = database.recipeDao()
    // Kept across recompositions; setting it to true switches the lower half of the screen to the
    // error controls.
    val errorOccurred = remember { mutableStateOf(false) }
    // Holds a percentage from 0 to 100. The coroutine writes it and the loading text reads it, so
    // each write redraws that text.
    val loadingProgress = remember { mutableFloatStateOf(0f) }

    // Takes the states as parameters, so the Retry button and the launched effect both drive the
    // same flag and progress value.
    fun getAllRecipes(
        recipeDao: RecipeDao,
        navController: NavHostController,
        loadingProgress: MutableFloatState,
        errorOccurred: MutableState<Boolean>
    ) {
        // The scope is new and has no parent, so this work is not cancelled when the splash screen
        // leaves composition. The function returns as soon as the coroutine is launched.
        CoroutineScope(Dispatchers.Main).launch {
            try{
                println("Getting recipes...")
                val recipesCountInDb = recipeDao.getRecipesCount()
                println("when starting : Recipes count in db: $recipesCountInDb")
                var pageNumber = 1
                // A count of zero or less is treated as a first run and starts a full download.
                if (recipesCountInDb <= 0) {
                    println("No recipes in db")

                    println("Fetching recipes...")
                    var recipesInResponse = RecipeRepository().getRecipes(pageNumber)
                    // Pages are gathered in memory, and nothing is written to the database until
                    // every page has been fetched.
                    val allRecipes = recipesInResponse.recipes.map { DataClassMapper().httpToDatabaseRecipe(it) }.toMutableList()
                    // A null or empty next link marks the last page and ends the loop.
                    while (!recipesInResponse.next.isNullOrEmpty()) {
                        val totalRecipes = recipesInResponse.count
                        val loadedRecipes = allRecipes.size

                        // Example: a server count of 90 with 30 recipes loaded gives 30 / 90 * 100
                        // = 33.3, which the loading text shows as 33%.
                        val progress = (loadedRecipes.toFloat() / totalRecipes.toFloat()) * 100
                        loadingProgress.floatValue = progress.coerceIn(0f, 100f)
                        // This branch runs only when the database count is zero or less, so the
                        // loop stops here only when the server reports that same count.
                        if(recipesInResponse.count == recipesCountInDb) {
                            println("All recipes fetched")
                            println("Recipes count in db: $recipesCountInDb")
                            println("Recipes count in response: ${recipesInResponse.count}")
                            break
                        }
                        pageNumber++
                        recipesInResponse = RecipeRepository().getRecipes(pageNumber)
                        allRecipes.addAll(recipesInResponse.recipes.map { DataClassMapper().httpToDatabaseRecipe(it) })
                    }
                    if (recipesInResponse.next.isNullOrEmpty()) {
                        println("All recipes fetched")
                    }
                    println("Recipes fetched: ${allRecipes.size}")
                    // One insert for the whole list. A failure here or in any page request goes to
                    // the outer catch, so the database gets none of the recipes.
                    recipeDao.insertAll(allRecipes)
                    val recipesCount = recipeDao.getRecipesCount()
                    println(recipesCount)
                    println("redirecting to main screen")
                    navController.navigate("search")
                }else{
                    println("Recipes already fetched")
                    println("redirecting to main screen")
                    try{
                        val recipesInResponse = RecipeRepository().getRecipes(pageNumber)
                        val newRecipesCount = recipesInResponse.count
                        // Only a higher server count triggers an update. A lower or equal count
                        // leads straight to search.
                        if(newRecipesCount > recipesCountInDb){
                            println("New recipes found")
                            // pages hold 30 recipes; fetch from the first page holding new recipes up to the last page
                            // Integer division with 30 per page. Example: 95 in db, response count
                            // 130: the first new recipe, the 96th, is on page 95 / 30 + 1 = 4, total
                            // pages = (130 - 1) / 30 + 1 = 5.
                            val pageCountNewResponse = (newRecipesCount - 1) / 30 + 1
                            val firstPageToFetch = recipesCountInDb / 30 + 1
                            val allRecipes = mutableListOf<Recipe>()
                            // The range is inclusive of the last page. In the example above it
                            // fetches pages 4 and 5. Page 4 also carries recipes 91 to 95 that are
                            // already stored, and insertAll decides what happens to them.
                            for (i in firstPageToFetch until pageCountNewResponse + 1) {
                                val newRecipesInResponse = RecipeRepository().getRecipes(i)
                                val newRecipesToInsert = newRecipesInResponse.recipes.map { DataClassMapper().httpToDatabaseRecipe(it) }
                                allRecipes.addAll(newRecipesToInsert)
                            }
                            recipeDao.insertAll(allRecipes)
                        }else{
                            println("No new recipes found")
                            navController.navigate("search")
                        }
                    }catch (e: Exception){
                        // A failed update check still opens search, because the database already
                        // holds recipes.
                        navController.navigate("search")
                    }
                    // Runs whether the update check succeeded, failed or found new recipes; when
                    // search is already shown, it is not pushed again.
                    navController.navigate("search") { launchSingleTop = true }
                }
            }catch (e: Exception){
                // Only reached on the first-run path or by failures outside the inner try. It
                // switches the screen to the error controls.
                e.printStackTrace()
                errorOccurred.value = true
            }
        }
    }

    Surface(color = Color(0xFFFA7070)) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.size(124.dp))
            Image(
                painter = painterResource(id = R.drawable.logo_food_app),
                contentDescription =  "Food App Logo",
                modifier = Modifier.size(330.dp)
            )
            Spacer(modifier = Modifier.size(50.dp))
            //if an error occured, allow user to retry or go to the search screen
            if (errorOccurred.value) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(modifier = Modifier.size(24.dp))
                    // Clearing the flag first brings the spinner back while the loader runs again
                    // with the same progress state.
                    IconButton(
                        onClick = {
                            errorOccurred.value = false
                            getAllRecipes(recipeDao, navController, loadingProgress,errorOccurred)
                        },
                        modifier = Modifier.padding(16.dp).size(60.dp),
                        content = {
                            Text(text = "Retry", color = Color.White)
                        }
                    )
                    Spacer(modifier = Modifier.size(16.dp))
                    Text(
                        text = "An error occurred while loading recipes.",
                        fontSize = 20.sp,
                        color = Color.White,
                        modifier = Modifier.padding(vertical = 8.dp).align(alignment = Alignment.CenterHorizontally)
                    )
                    // Lets the user continue without recipes. The database keeps whatever it had
                    // before the failed load.
                    TextButton(onClick = { navController.navigate("search") }) {
                        Text(text = "Go to search", color = Color.White)
                    }
                }
            } else {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(modifier = Modifier.size(24.dp))

                    CircularProgressIndicator(
                        color = Color.White,
                        strokeWidth = 4.dp
                    )
                    Spacer(modifier = Modifier.size(16.dp))
                    // The progress value is rounded to a whole percent. It is updated only inside
                    // the paging loop, so it stays at 0% for a single-page result or an update.
                    Text(
                        text = "Loading Recipes... ${loadingProgress.floatValue.roundToInt()}%",
                        fontSize = 20.sp,
                        color = Color.White,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }

        }
    }
    // The Unit key runs this once when the screen enters composition, not on each recomposition.
    LaunchedEffect(Unit) {
        try{
            // Failures during loading are caught inside the launched coroutine. This catch only
            // sees exceptions thrown before the launch returns.
            getAllRecipes(recipeDao, navController,loadingProgress,errorOccurred)
        } catch (e: Exception) {
            e.printStackTrace()
            errorOccurred.value = true
        }
    }
}
