/*
 * Shows one recipe's details: the navigation argument is parsed to an Int, the matching Recipe is
 * loaded through RecipeDao into remembered Compose state, and the screen renders its image,
 * rating, favorite star, ingredient list and update date from that state. The loaded recipe, the
 * rating and the favorite flag are shared between the loader, the favorite toggle and the UI.
 * Until loading finishes, the recipe is null and each reader falls back through safe calls. The
 * top bar title and back button are separate composables that receive the same recipe state and
 * the nav controller.
 */
package com.example.foodapp.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import coil.compose.ImagePainter
import coil.compose.LocalImageLoader
import coil.compose.rememberImagePainter
import coil.request.ImageRequest
import com.example.foodapp.R
import com.example.foodapp.database.AppDatabase
import com.example.foodapp.database.recipe.Recipe
import com.example.foodapp.database.recipe.RecipeDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun RecipeDetailsScreen(navController: NavHostController, recipeId: String?) {
    val context = LocalContext.current
    // Passing the application context rather than the composition's context means the database
    // instance holds no reference to the hosting Activity.
    val db = AppDatabase.getInstance(context.applicationContext)
    val recipeDao: RecipeDao = db.recipeDao()

    // Starts as null and stays null until the load finishes, so the first frames render with empty
    // or placeholder fields.
    val recipe = remember {
        mutableStateOf<Recipe?>(null)
    }
    // A null or non-numeric argument gives null here, for example "42" becomes 42 but "abc"
    // becomes null; with null nothing is loaded and the screen keeps its empty state.
    val parsedRecipeId = recipeId?.toIntOrNull()
    // Both start at defaults and are overwritten by getRecipeDetails once the recipe arrives;
    // isFavorite is what the star icon reads.
    val rating = remember { mutableIntStateOf(0) }
    val isFavorite = remember { mutableStateOf(false) }

    println("RecipeDetailsScreen recipeId : $recipeId")

    // Flips the favorite flag locally and persists it in the background
    fun toggleFavorite(
        isFavorite: MutableState<Boolean>,
        recipe: MutableState<Recipe?>,
        recipeDao: RecipeDao
    ) {
        // The new value is computed once so the entity, the screen state and the database write
        // all receive it; for example a false flag becomes true in all three.
        val newValue = !isFavorite.value
        recipe.value?.isFavorite = newValue
        isFavorite.value = newValue
        // The state was already updated above, so the star flips at once while the database write
        // runs on the IO dispatcher; if no recipe is loaded yet, the local flag still flips but
        // nothing is written.
        CoroutineScope(Dispatchers.IO).launch {
            println("RecipeCard toggleFavorite : ${recipe.value?.id} $newValue")
            recipe.value?.let {
                recipeDao.updateFavorite(it.id, newValue)
            }
        }
    }

    // Loads the recipe and copies its rating and favorite flag into the screen state
    fun getRecipeDetails(
        recipe: MutableState<Recipe?>,
        recipeDao: RecipeDao,
        rating: MutableIntState,
        isFavorite: MutableState<Boolean>,
        recipeId: Int
    ) {
        println("Getting recipe details... recipeId $recipeId")
        CoroutineScope(Dispatchers.Main).launch {
            recipe.value = recipeDao.getRecipe(recipeId)
            // Relies on getRecipe returning a recipe for this id, since the non-null assertions
            // throw when it returns null.
            rating.intValue = recipe.value!!.rating
            isFavorite.value = recipe.value!!.isFavorite
        }
    }

    // Keyed on the id, so the recipe loads once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(parsedRecipeId) {
        if (parsedRecipeId != null) {
            getRecipeDetails(
                recipe,
                recipeDao,
                rating,
                isFavorite,
                parsedRecipeId
            )
        }
    }

    // Main Scaffold
    Scaffold(
        modifier = Modifier
            .background(Color(0xFFFA7070).copy(alpha = 0.15f)),
        topBar = {
            TopAppBar(
                title = { RecipeDetailsTopBarTitle(recipe) },
                navigationIcon = { RecipeDetailsBackButton(navController) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFFFA7070).copy(alpha = 0.15f)
                )
            )
        },
        content = { paddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .background(Color(0xFFFA7070).copy(alpha = 0.15f)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                Spacer(modifier = Modifier.height(60.dp))

                // Image
                val painter = rememberImagePainter(
                    data = recipe.value?.featuredImage,
                    imageLoader = LocalImageLoader.current,
                    builder = {
                        error(R.drawable.not_found_recipe)
                    }
                )

                // The spinner box uses the same 225dp height as the image, so the content below
                // does not move when loading ends.
                if (painter.state is ImagePainter.State.Loading) {
                    // Show a loading indicator while the image is being fetched
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(225.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                } else {
                    Image(
                        painter = painter,
                        contentDescription = recipe.value?.title,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(225.dp),
                        alignment = Alignment.Center,
                        contentScale = ContentScale.Crop,
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))

                // Rating Row
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.Favorite,
                        contentDescription = "Popularity Icon",
                        modifier = Modifier.size(30.dp),
                        tint = Color(0xFFFA7070)
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    // This reads the rating straight from the recipe; before it loads, the safe
                    // call gives null and toString renders the text "null".
                    Text(
                        text = recipe.value?.rating.toString(),
                        style = MaterialTheme.typography.titleLarge.copy(
                            fontWeight = FontWeight.Bold
                        ),
                        color = Color.Black,
                    )
                    // The weighted spacer takes all leftover width, pushing the favorite star to
                    // the row's right edge.
                    Spacer(modifier = Modifier.weight(1f))

                    // Favorite Icon
                    val starOutline = ImageVector.vectorResource(R.drawable.star_outline)
                    Icon(
                        imageVector = if (isFavorite.value) Icons.Filled.Star else starOutline,
                        contentDescription = "Favorite Icon",
                        modifier = Modifier
                            .size(32.dp) // Make the icon larger than default
                            .clickable {
                                // The toggle receives the same state objects the screen reads, so
                                // flipping isFavorite here recomposes this icon with the new image
                                // and tint.
                                toggleFavorite(isFavorite, recipe, recipeDao)
                            },
                        tint = if (isFavorite.value) Color(0xFFFA7070) else Color.Gray
                    )

                }

                Spacer(modifier = Modifier.height(10.dp))
                Column(
                    modifier = Modifier
                        .padding(start = 16.dp)
                ) {
                    Text(
                        text = "Ingredients:",
                        modifier = Modifier.padding(bottom = 8.dp)
                    )

                    // Ingredients are stored as one comma-separated string; "eggs, flour" yields
                    // "eggs" and " flour", keeping the leading space because split does not trim,
                    // and an empty string still yields one empty line.
                    recipe.value?.ingredients?.split(",")?.forEach { ingredient ->
                        Text(
                            text = ingredient,
                            modifier = Modifier.padding(bottom = 4.dp)
                        )
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                // The template prints "null" here until the recipe has loaded.
                Text(text = "Updated on ${recipe.value?.dateUpdated}",
                    modifier =  Modifier.padding(start = 16.dp))

            }
        }
    )
}

@Composable
fun RecipeDetailsTopBarTitle(recipe: MutableState<Recipe?>) {
    // Shows an empty title until the recipe is loaded.
    Text(text = recipe.value?.title ?: "")
}

// Returns to the screen that opened the details
@Composable
fun RecipeDetailsBackButton(navController: NavHostController) {
    // Removes this destination from the back stack, so the previous screen comes back.
    IconButton(onClick = { navController.popBackStack() }) {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
}
