/*
 * Shows one recipe as a tappable card and keeps that recipe's stored row up to date. On first
 * composition the card starts a background refresh: it fetches the recipe from the repository,
 * maps it into the database shape and writes it through the DAO, keeping the local favorite flag.
 * The card shows the title, then either a loading spinner or the fetched image, then the rating
 * and a star. Tapping the card opens the recipe's route. Tapping the star flips the favorite flag
 * in the remembered state, in the shared recipe object and in the database.
 */
package com.example.foodapp.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.text.style.TextAlign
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
import com.example.foodapp.http.repositories.RecipeRepository
import com.example.foodapp.utils.DataClassMapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun RecipeCard(
    recipe: Recipe,
    navController: NavHostController
) {
    val context = LocalContext.current
    // This runs on every recomposition, and the DAO it yields is passed to both helpers below.
    val database = AppDatabase.getInstance(context.applicationContext)
    val recipeDao = database.recipeDao()

// Use a Boolean to manage the state
    val isFavorite = remember { mutableStateOf(recipe.isFavorite) }
    // Keyed on Unit, the refresh starts once when the card enters composition and does not rerun
    // on later recompositions, even if a different recipe is passed in.
    LaunchedEffect(Unit) {
        println("refreshing recipe details for ${recipe.id}")
        //get recipe from api
        try {
            // The helper returns as soon as its coroutine is launched, and network and database
            // errors are handled by the catch inside that coroutine.
            updateRecipeDetailsFromApi(recipe, recipeDao, recipe.id)
        } catch (e: Exception) {
            println("Error getting recipe details : ${e.message}")
        }

    }

    Card(
        modifier = Modifier
            .padding(vertical = 8.dp, horizontal = 0.dp)
            .fillMaxWidth()
            .clickable {
                println("RecipeCard clicked : ${recipe.id}")
                // The route is the literal prefix recipe/ followed by the id, so id 42 navigates
                // to recipe/42, and the navigation graph needs a destination matching that
                // pattern.
                navController.navigate("recipe/${recipe.id}")
            },
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFFA7070).copy(alpha = 0.15f))
    ) {
        Column {
            Text(
                text = recipe.title,
                modifier = Modifier.padding(8.dp), // Add padding as needed
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                textAlign = TextAlign.Center,
            )

            // The error drawable takes the image's place when loading fails, so the else branch
            // below shows either the photo or that placeholder.
            val request = ImageRequest.Builder(context)
                .data(recipe.featuredImage)
                .error(R.drawable.not_found_recipe) // Shown when the image fails to load
                .build()

            // The painter's state is read on each recomposition, so the card switches from spinner
            // to image when Coil reports the load has finished.
            val painter = rememberImagePainter(request, LocalImageLoader.current)

            // Check the loading state of the painter to show a loading indicator
            if (painter.state is ImagePainter.State.Loading) {
                // The box has the same 225 dp height as the image, so the card keeps its size when
                // loading ends.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(225.dp), // Adjust the height as needed
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator() // Show loading indicator while the image is being fetched
                }
            } else {
                Image(
                    painter = painter,
                    contentDescription = recipe.title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(225.dp), // Adjust the height as needed
                    alignment = Alignment.Center,
                    contentScale = ContentScale.Crop
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spacer(modifier = Modifier.width(4.dp)) // Adjust the padding as needed
                Icon(
                    imageVector = Icons.Default.Favorite, // Use the existing heart icon
                    contentDescription = "Popularity Icon",
                    modifier = Modifier.size(30.dp),
                    tint = Color(0xFFFA7070)
                )
                Spacer(modifier = Modifier.width(4.dp)) // Adjust the spacing as needed
                Text(
                    text = recipe.rating.toString(),
                    color = Color.Black,
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                )
                // This weighted spacer takes the leftover width and pushes the star to the row's far
                // end, at any card width.
                Spacer(modifier = Modifier.weight(1f))
                // Icon for starring recipes, placed in the Row for horizontal alignment
                val selectedVector = Icons.Filled.Star
                // This outline star is shown while the recipe is not a favorite, and the filled
                // material star replaces it once it is.
                val unselectedVector = ImageVector.vectorResource(R.drawable.star_outline)

                // Both the vector and the tint read isFavorite.value, so toggleFavorite writing
                // that state recomposes this icon. False gives the dark gray outline, and true
                // gives the filled star in the same accent color as the heart.
                Icon(
                    imageVector = if (isFavorite.value) selectedVector else unselectedVector,
                    contentDescription = "Favorite Icon",
                    modifier = Modifier
                        .size(32.dp) // Adjust size as needed
                        .clickable {
                            // This inner clickable consumes the tap, so starring a recipe does not
                            // also fire the card's navigation.
                            toggleFavorite(isFavorite, recipe, recipeDao)
                        },
                    tint = if (isFavorite.value) Color(0xFFFA7070) else Color.DarkGray
                )

            }
            Spacer(modifier = Modifier.height(4.dp))
        }
    }
}

/**
 * Flips the favorite flag in three places, in order: the recipe object, then the Compose state
 * that drives the star, then the database row on an IO coroutine. For example, false becomes true,
 * the star fills at once, and updateFavorite(id, true) runs afterwards in the background.
 */
private fun toggleFavorite(isFavorite: MutableState<Boolean>, recipe: Recipe, recipeDao: RecipeDao) {
    // Toggle the state
    val newFavoriteValue = !isFavorite.value
    // A refresh that reads recipe.isFavorite after this line copies the new value into the fetched
    // data instead of the old one.
    recipe.isFavorite = newFavoriteValue
    isFavorite.value = newFavoriteValue
    // Update the database in a coroutine
    CoroutineScope(Dispatchers.IO).launch {
        println("RecipeCard toggleFavorite : ${recipe.id} $newFavoriteValue")
        recipeDao.updateFavorite(recipe.id, newFavoriteValue)
    }
}

/**
 * Fetches the recipe by id off the main thread, converts the HTTP model with DataClassMapper and
 * overwrites the stored row through updateRecipe. A null result ends the coroutine with no
 * database write. Any exception is printed and dropped, so the card keeps showing the data it was
 * given.
 */
private fun updateRecipeDetailsFromApi(recipe : Recipe, recipeDao: RecipeDao, recipeId: Int) {
    CoroutineScope(Dispatchers.IO).launch {
        try {
            println("Getting recipe details... recipeId 1${recipeId}")
            val recipeRepository = RecipeRepository()
            val recipesDetails = recipeRepository.getRecipeById(recipeId)
            if (recipesDetails == null) {
                println("Error getting recipe details : recipeId $recipeId")
                return@launch
            }
            println("Getting recipe details... recipeId 2${recipeId}")
            val recipeDb = DataClassMapper().httpToDatabaseRecipe(recipesDetails)
            println("Getting recipe details... recipeId 3${recipeId}")
            // The fetched data carries no local favorite choice, so it is copied from the recipe
            // object before the write. Without this, the update would replace the stored flag with
            // whatever the mapper set.
            recipeDb.isFavorite = recipe.isFavorite
            recipeDao.updateRecipe(recipeDb)
            println("Getting recipe details... recipeId 4${recipeId}")
        }catch (e: Exception) {
            println("Error getting recipe details : ${e.message}")
        }
    }
}
