/*
 * Tests the splash screen's download into Room. It covers a first start with an empty database,
 * later starts with some recipes stored, and the error screen when nothing answers at the API
 * address, with its Retry and Go to search.
 */
package com.example.foodapp

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.ServerSocket

class SplashScreenTest : AppTest() {
    /**
     * Takes a free port and closes it at once, so nothing listens there and each connection is
     * refused.
     */
    private fun apiUnreachable() = System.setProperty("foodapp.api.url", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")

    @Test
    fun firstStartDownloadsEveryPageThenOpensTheList() {
        launch()
        // Read right after launch, before the first page arrives.
        assertTrue(shows("Loading Recipes... 0%"))
        val progress = mutableSetOf<String>()
        waitFor {
            // The 65 recipes come in three pages of 30: after page 1, 30/65 gives 46%, and after
            // page 2, 60/65 gives 92%. Polling can miss a step, so seeing either is enough.
            progress += listOf("46%", "92%").filter { shows("Loading Recipes... $it") }
            shows("Recipes Results")
        }
        assertTrue(progress.isNotEmpty())
        assertTrue(shows("Recipe 1"))
        assertEquals(65, db { dao.getRecipesCount() })
    }

    @Test
    fun laterStartFetchesThePagesHoldingTheNewRecipesAndKeepsTheStoredOnes() {
        // Recipes 1 to 40 are stored and 65 are served, so the missing 25 must be added.
        store(40)
        db { dao.updateFavorite(35, true) }
        launch()
        waitForText("Recipes Results")
        assertEquals(65, db { dao.getRecipesCount() })
        // Recipe 35 was already stored, so its favourite flag must survive the download.
        assertTrue(db { dao.getRecipe(35)!!.isFavorite })
    }

    @Test
    fun laterStartWithAWholeLastPageStoresItsNewRecipes() {
        store(40)
        // 60 recipes fill two pages exactly, so page 2 is the last page and yet full.
        serve(recipes(60))
        launch()
        waitForText("Recipes Results")
        assertEquals(60, db { dao.getRecipesCount() })
    }

    @Test
    fun laterStartWithTheApiUnreachableOpensTheStoredRecipesWhichKeepWorking() {
        store(40)
        // Stored recipes exist, so the unreachable API must still lead to the list, not the error.
        apiUnreachable()
        launch()
        waitForText("Recipes Results")
        // The first card is recipe 1.
        compose.onAllNodesWithContentDescription("Favorite Icon")[0].performClick()
        waitFor { db { dao.getRecipe(1)!!.isFavorite } }
    }

    @Test
    fun failureShowsRetryWhichDownloadsAgain() {
        apiUnreachable()
        launch()
        waitForText("An error occurred while loading recipes.")
        // The server's address is set back before Retry, so the retried download can reach it.
        System.setProperty("foodapp.api.url", api.url)
        compose.onNodeWithText("Retry").performClick()
        waitForText("Recipes Results")
        assertEquals(65, db { dao.getRecipesCount() })
    }

    @Test
    fun failureOffersTheSearchScreen() {
        apiUnreachable()
        launch()
        waitForText("An error occurred while loading recipes.")
        compose.onNodeWithText("Go to search").performClick()
        waitForText("Search recipes")
    }
}
