/*
 * Builds the whole UI as one Compose navigation graph with three routes. The activity keeps no
 * state of its own, and every screen gets the same NavController, which it uses to move to the
 * other routes and back.
 */
package com.example.foodapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.foodapp.ui.screen.RecipeDetailsScreen
import com.example.foodapp.ui.screen.RecipeListScreen
import com.example.foodapp.ui.screen.SplashScreen

// The app's start: the splash screen, which opens "search" (the recipe list), whose cards open "recipe/{id}".
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val navController = rememberNavController()
            // The splash route is the start, so every launch passes through it before the list can
            // open.
            NavHost(navController = navController, startDestination = "splash") {
                composable("splash") { SplashScreen(navController) }
                composable("search") { RecipeListScreen(navController) }
                // The {id} segment reaches RecipeDetailsScreen as raw text: for "recipe/7" it is
                // the string "7", and it is null when the entry has no arguments. Nothing here
                // turns it into a number.
                composable("recipe/{id}") { entry ->
                    RecipeDetailsScreen(navController, entry.arguments?.getString("id"))
                }
            }
        }
    }
}
