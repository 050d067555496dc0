/*
 * Shows a paged list of recipes from the app database, filtered by title text, one optional
 * ingredient chip and a favourites switch. All screen state lives in Compose state holders created
 * in RecipeListScreen and passed into the private helpers, which write the loaded list and the
 * error text back into them. Every query ends in one of three loaders, getRecipesPage,
 * searchRecipes or searchRecipesByIngredients, either directly or through refreshRecipes. Each
 * loader fetches 30 rows per page and appends them, and page 1 clears the list first. Callers that
 * restart a query set currentPage to 1 before calling, and the loaders read it to decide whether
 * to scroll back to the top.
 */
package com.example.foodapp.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.foodapp.database.AppDatabase
import com.example.foodapp.database.recipe.Recipe
import com.example.foodapp.database.recipe.RecipeDao
import com.example.foodapp.ui.components.RecipeCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun RecipeListScreen(navController: NavHostController) {
    val context = LocalContext.current
    // The database is looked up with the application context rather than the composable's context.
    val db = AppDatabase.getInstance(context.applicationContext)
    val recipeDao = db.recipeDao()
    val keyboardController = LocalSoftwareKeyboardController.current

    // These holders use rememberSaveable, so the query, page and filters are restored after the
    // activity is recreated.
    val searchText = rememberSaveable { mutableStateOf("") }
    val currentPage = rememberSaveable { mutableIntStateOf(1) }
    val selectedIngredient = rememberSaveable { mutableStateOf("") }
    val scrollState = rememberLazyListState()

    val showOnlyFavorites = rememberSaveable { mutableStateOf(false) }

    // Holds every page loaded so far for the current query. The loaders append to it and reset it
    // on page 1.
    val recipes = rememberSaveable { mutableStateOf<List<Recipe>>(emptyList()) }

    // Created with plain remember, so after recreation the error text starts empty while the
    // saveable states are restored.
    val errorText = remember { mutableStateOf("") }

    // Using derivedStateOf means readers are notified only when the first visible index itself
    // changes, not on every pixel of scroll offset.
    val firstVisibleItemIndex = remember(scrollState) { derivedStateOf { scrollState.firstVisibleItemIndex } }

    // The scroll-to-top button is shown once the list is scrolled past its first item
    val showButton = remember(firstVisibleItemIndex.value) { derivedStateOf { firstVisibleItemIndex.value > 0 } }

    val coroutineScope = rememberCoroutineScope()

    // Keyed on Unit, so this runs once when the screen enters composition. The empty check keeps a
    // list restored by rememberSaveable from being fetched again.
    LaunchedEffect(Unit) {
        if (recipes.value.isEmpty()) {

            getRecipesPage(recipes, recipeDao, currentPage, scrollState, showOnlyFavorites, errorText, currentPage.intValue)
        }
    }

    // When a scroll ends near the bottom of the list, the next page is loaded
    if (scrollState.isScrollInProgress) {
        // The effect enters composition when a scroll starts. Its onDispose runs when
        // isScrollInProgress turns false and the if-branch leaves composition, so the check
        // happens once per finished scroll.
        DisposableEffect(Unit) {
            onDispose {
                // With 30 recipes loaded, a first visible index of 25 or more loads page 2. With
                // 60 loaded, an index of 55 loads page 3, which starts at offset 60.
                if (scrollState.firstVisibleItemIndex >= recipes.value.size - 5) {
                    currentPage.intValue += 1
                    println("Setting current page to ${currentPage.intValue}")

                    // currentPage is already advanced here, so refreshRecipes requests the next
                    // page through the same query mode as the current list.
                    refreshRecipes(searchText, selectedIngredient, currentPage, recipes, recipeDao, scrollState, showOnlyFavorites, errorText)
                }
            }
        }
    }

    Scaffold(
        floatingActionButton = {
            if (showButton.value) {
                FloatingActionButton(
                    onClick = {
                        coroutineScope.launch {
                            // animateScrollToItem is a suspend function, so the click launches it
                            // in the screen's coroutine scope.
                            scrollState.animateScrollToItem(0)
                        }
                    },
                    modifier = Modifier.padding(16.dp),
                    containerColor = Color(0xFFFA7070),
                    contentColor = Color.Black
                ) {
                    Icon(imageVector = Icons.Default.KeyboardArrowUp, contentDescription = "Scroll to top")
                }
            }
        }
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            OutlinedTextField(
                value = searchText.value,
                onValueChange = { newText ->
                    searchText.value = newText
                },
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .fillMaxWidth(),
                label = { Text("Search recipes") },
                trailingIcon = {
                    Icon(
                        imageVector = Icons.Default.Search,
                        contentDescription = "Clear",
                        modifier = Modifier.clickable {
                            // Only the text is emptied. The list is not reloaded until Done,
                            // Retry, a chip or the favourites toggle starts a new query.
                            searchText.value = ""
                        }
                    )
                },
                keyboardOptions = KeyboardOptions.Default.copy(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = {
                        currentPage.intValue = 1
                        if(selectedIngredient.value.isEmpty()) {
                            // The page is passed as 1 explicitly, so the loader clears the old
                            // list and the error text before querying.
                            searchRecipes(recipes, recipeDao, currentPage, scrollState, showOnlyFavorites, errorText, searchText.value, 1)
                        } else {
                            searchRecipesByIngredients(recipes, recipeDao, currentPage, scrollState, showOnlyFavorites, errorText, searchText.value, 1, selectedIngredient.value)
                        }

                        keyboardController?.hide()
                    }
                ),
                singleLine = true
            )

            LazyRow {
                // A chip is highlighted when its text equals the selected ingredient. The chip
                // list itself is the top-level ingredients value.
                items(ingredients) { ingredient ->
                    val selected = selectedIngredient.value == ingredient

                    Surface(
                        shape = RoundedCornerShape(16.dp),
                        color = if (selected) Yellow else LightGrey,
                        modifier = Modifier.padding(4.dp)
                    ) {
                        Text(
                            text = ingredient,
                            color = Color.Black,
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 1,
                            modifier = Modifier
                                .clickable {
                                    selectIngredient(
                                        currentPage,
                                        selectedIngredient,
                                        searchText,
                                        recipes,
                                        recipeDao,
                                        scrollState,
                                        showOnlyFavorites,
                                        errorText,
                                        ingredient
                                    )
                                }
                                .padding(horizontal = 8.dp, vertical = 4.dp)
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(4.dp))

            // There are three states. A non-empty list shows the results. An empty list with an
            // error shows Retry. Otherwise the screen shows Loading, which also covers the gap
            // after a page-1 loader clears the list and before its query returns.
            if (recipes.value.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Recipes Results",
                        modifier = Modifier.padding(horizontal = 8.dp),
                        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.W500)
                    )

                    Button(
                        onClick = {
                            toggleShowOnlyFavorites(currentPage, showOnlyFavorites, searchText, selectedIngredient, recipes, recipeDao, scrollState, errorText)
                        },
                        modifier = Modifier.padding(8.dp),
                        colors = ButtonDefaults.buttonColors(contentColor = Color.Black)
                    ) {
                        // The label names what a click will do, so it reads Show All while
                        // favourites are being shown.
                        Text(if (showOnlyFavorites.value) "Show All" else "Show Favorites")
                    }
                }
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    state = scrollState
                ) {
                    // Items are addressed by index into the current list, so appended pages extend
                    // the list without disturbing the rows already shown.
                    items(recipes.value.size) { index ->
                        RecipeCard(recipe = recipes.value[index], navController = navController)
                    }
                }
            } else if (errorText.value.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Button(
                        onClick = {
                            currentPage.intValue = 1
                            refreshRecipes(searchText, selectedIngredient, currentPage, recipes, recipeDao, scrollState, showOnlyFavorites, errorText)
                        },
                        modifier = Modifier.padding(8.dp),
                        colors = ButtonDefaults.buttonColors(contentColor = Color.Black)
                    ) {
                        Text("Retry" + if (showOnlyFavorites.value) " with Favorites" else "")
                    }
                }

                Text(text = errorText.value)
            } else {
                Text(text = "Loading...")
            }
        }
    }
}

/**
 * Loads one unfiltered page, or only favourites when the switch is on. The rows are appended to
 * recipes. On page 1, a result that leaves the list empty sets the error text.
 */
private fun getRecipesPage(
    recipes: MutableState<List<Recipe>>,
    recipeDao: RecipeDao,
    currentPage: MutableIntState,
    scrollState: LazyListState,
    showOnlyFavorites: MutableState<Boolean>,
    errorText: MutableState<String>,
    page: Int
) {
    // Page 1 starts a new result set, so the old list and error text are cleared before the query
    // and later pages append to it.
    if (page == 1) {
        recipes.value = emptyList()
        errorText.value = ""
    }

    println("Getting recipes... page $page in search list screen")

    // The query runs in a new coroutine on the main dispatcher, so this function returns before
    // the rows arrive and callers cannot wait for it.
    CoroutineScope(Dispatchers.Main).launch {
        // The limit is 30 and the offset is (page - 1) * 30. Page 1 reads rows 0 to 29 and page 3
        // reads rows 60 to 89.
        val newRecipes = recipeDao.getAllRecipes(
            showOnlyFavorites.value,
            30,
            (page - 1) * 30
        )
        // The plus operator builds a new list. Assigning it to the state is what makes the
        // LazyColumn recompose.
        recipes.value += newRecipes
        // This reads the shared currentPage rather than the page argument, so any load made while
        // the page counter is 1 scrolls back to the first item.
        if (currentPage.intValue == 1) {
            scrollState.scrollToItem(0)
        }
        // The error is set only when the whole list is empty. A later page that returns no rows
        // leaves the earlier results on screen.
        if (recipes.value.isEmpty()) {
            errorText.value = "No recipes found"
        }
    }
}

/**
 * Works like getRecipesPage but restricts rows to those whose title matches searchText, with the
 * same 30-row paging and empty-result handling.
 */
private fun searchRecipes(
    recipes: MutableState<List<Recipe>>,
    recipeDao: RecipeDao,
    currentPage: MutableIntState,
    scrollState: LazyListState,
    showOnlyFavorites: MutableState<Boolean>,
    errorText: MutableState<String>,
    searchText: String,
    page: Int
) {
    if (page == 1) {
        recipes.value = emptyList()
        errorText.value = ""
    }

    println("Searching recipes... $searchText")

    CoroutineScope(Dispatchers.Main).launch {
        recipes.value += recipeDao.getRecipesByTitle(
            searchText,
            showOnlyFavorites.value,
            30,
            (page - 1) * 30
        )
        if (currentPage.intValue == 1) {
            scrollState.scrollToItem(0)
        }
        if (recipes.value.isEmpty()) {
            errorText.value = "No recipes found"
        }
    }
}

/**
 * Adds the selected ingredient as a second filter on top of the title search. The paging, clearing
 * and error rules are the same as in the other loaders.
 */
private fun searchRecipesByIngredients(
    recipes: MutableState<List<Recipe>>,
    recipeDao: RecipeDao,
    currentPage: MutableIntState,
    scrollState: LazyListState,
    showOnlyFavorites: MutableState<Boolean>,
    errorText: MutableState<String>,
    searchText: String,
    page: Int,
    ingredient: String
) {
    if (page == 1) {
        recipes.value = emptyList()
        errorText.value = ""
    }

    println("Searching recipes... $searchText")

    CoroutineScope(Dispatchers.Main).launch {
        recipes.value += recipeDao.getRecipesByTitleAndIngredient(
            searchText,
            ingredient,
            showOnlyFavorites.value,
            30,
            (page - 1) * 30
        )
        if (currentPage.intValue == 1) {
            scrollState.scrollToItem(0)
        }
        if (recipes.value.isEmpty()) {
            errorText.value = "No recipes found"
        }
    }
}

/**
 * Chooses the loader from the filters that are set. With no text and no ingredient it loads all
 * recipes. With text only it searches by title. With an ingredient it searches by title and
 * ingredient. The page always comes from currentPage, so callers set that first.
 */
private fun refreshRecipes(
    searchText: MutableState<String>,
    selectedIngredient: MutableState<String>,
    currentPage: MutableIntState,
    recipes: MutableState<List<Recipe>>,
    recipeDao: RecipeDao,
    scrollState: LazyListState,
    showOnlyFavorites: MutableState<Boolean>,
    errorText: MutableState<String>
) {
    if (searchText.value.isEmpty() && selectedIngredient.value.isEmpty()) {
        println("Getting next page... $currentPage for default search")
        getRecipesPage(recipes, recipeDao, currentPage, scrollState, showOnlyFavorites, errorText, currentPage.intValue)
    } else {
        if (selectedIngredient.value.isEmpty()) {
            println("Getting next page... $currentPage for search text")
            searchRecipes(recipes, recipeDao, currentPage, scrollState, showOnlyFavorites, errorText, searchText.value, currentPage.intValue)
        } else {
            println("Getting next page... $currentPage for search text and ingredient")
            searchRecipesByIngredients(recipes, recipeDao, currentPage, scrollState, showOnlyFavorites, errorText, searchText.value, currentPage.intValue, selectedIngredient.value)
        }
    }
}

private fun toggleShowOnlyFavorites(
    currentPage: MutableIntState,
    showOnlyFavorites: MutableState<Boolean>,
    searchText: MutableState<String>,
    selectedIngredient: MutableState<String>,
    recipes: MutableState<List<Recipe>>,
    recipeDao: RecipeDao,
    scrollState: LazyListState,
    errorText: MutableState<String>
) {
    // The flag is flipped before the reload, so the query reads the new favourites setting.
    showOnlyFavorites.value = !showOnlyFavorites.value
    currentPage.intValue = 1
    refreshRecipes(searchText, selectedIngredient, currentPage, recipes, recipeDao, scrollState, showOnlyFavorites, errorText)
}

private fun selectIngredient(
    currentPage: MutableIntState,
    selectedIngredient: MutableState<String>,
    searchText: MutableState<String>,
    recipes: MutableState<List<Recipe>>,
    recipeDao: RecipeDao,
    scrollState: LazyListState,
    showOnlyFavorites: MutableState<Boolean>,
    errorText: MutableState<String>,
    ingredient: String
) {
    // Set before either loader runs, so the page-1 path clears the old list and later scroll
    // paging continues from page 2.
    currentPage.intValue = 1
    // Selecting the already selected ingredient clears the ingredient filter
    if (selectedIngredient.value == ingredient) {
        selectedIngredient.value = ""
        // With the ingredient cleared, the title search runs alone, even when the search text is
        // empty.
        searchRecipes(recipes, recipeDao, currentPage, scrollState, showOnlyFavorites, errorText, searchText.value, currentPage.intValue)
    } else {
        selectedIngredient.value = ingredient
        searchRecipesByIngredients(recipes, recipeDao, currentPage, scrollState, showOnlyFavorites, errorText, searchText.value, currentPage.intValue, ingredient)
    }
}

// The ingredient chips: common ingredients that the recipes' ingredient lists hold
val ingredients = listOf("chicken", "beef", "pork", "fish", "egg", "cheese", "rice", "pasta", "tomato", "potato")

// Chip colours, both light enough for the chips' black text: Yellow marks the selected chip, LightGrey the others
val Yellow = Color(0xFFFFD54F)
val LightGrey = Color(0xFFE0E0E0)
