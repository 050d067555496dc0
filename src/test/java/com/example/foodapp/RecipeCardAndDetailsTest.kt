/*
 * Checks the favourite star on a list card and on the details screen, and the way from a card to
 * its details and back. It runs on 65 stored recipes whose dateUpdated differs from the server's.
 */
package com.example.foodapp

import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config

class RecipeCardAndDetailsTest : AppTest() {
    // The stored recipes are older than the API's: a card shown stores its recipe as the API has it now
    @Before
    fun openList() {
        store(65)
        serve(recipes(65, dateUpdated = "2026-12-15"))
        launch()
        waitForText("Recipes Results")
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp") // a small phone, where the star must still be whole
    fun theCardsStarStoresTheFavouriteAndTheCardStoresTheApisRecipe() {
        // The first star belongs to recipe 1, the lowest id; at 320dp wide the icon must still
        // measure 32dp.
        compose.onAllNodesWithContentDescription("Favorite Icon")[0].assertWidthIsEqualTo(32.dp).performClick()
        // One condition covers both writes, since the flag and the refreshed row may be stored in
        // either order and each must survive the other.
        waitFor { db { dao.getRecipe(1)!! }.run { isFavorite && dateUpdated == "2026-12-15" } }
    }

    @Test
    fun aCardOpensItsRecipesDetailsWhoseStarIsStoredAndBackReturns() {
        // Waits until recipe 1 is refreshed, so the details screen opened next can only show the
        // server's date.
        waitFor { db { dao.getRecipe(1)!!.dateUpdated } == "2026-12-15" }
        compose.onNodeWithText("Recipe 1").performClick()
        waitForText("Updated on 2026-12-15")
        // Recipe 1 has an odd id, so its ingredients are beef and potato.
        assertTrue(shows("Recipe 1") && shows("Ingredients:") && shows("beef") && shows("potato"))
        compose.onNodeWithContentDescription("Favorite Icon").performClick()
        waitFor { db { dao.getRecipe(1)!!.isFavorite } }
        compose.onNodeWithContentDescription("Back").performClick()
        waitForText("Recipes Results")
    }
}
