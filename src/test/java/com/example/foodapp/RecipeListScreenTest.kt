/*
 * Drives the list screen over the 65 recipes AppTest serves by default: paging on scroll, title
 * search, ingredient chips, the favourites switch and retry after an empty result. Each test
 * starts once the list heading is shown. Results load asynchronously, so each check waits for text
 * to appear or disappear.
 */
package com.example.foodapp

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class RecipeListScreenTest : AppTest() {
    @Before
    fun openList() {
        launch()
        waitForText("Recipes Results")
    }

    /**
     * The only node taking text input is the search field; the tests rely on the keyboard action
     * after typing to run the search.
     */
    private fun search(text: String) = compose.onNode(hasSetTextAction()).run {
        performTextInput(text)
        performImeAction()
    }

    @Test
    fun aScrollEndingNearTheBottomLoadsTheNextPageAndTheButtonScrollsBackToTop() {
        // The second node with index scrolling; the first is another scrollable on this screen.
        val list = compose.onAllNodes(hasScrollToIndexAction())[1]
        // A page holds 30 recipes, so index 26 sits near the end of the first; the swipe then ends
        // the scroll close to the bottom.
        list.performScrollToIndex(26)
        list.performTouchInput { swipeUp() }
        // The node is looked up anew each time, and scrolling to index 59 fails until the list
        // holds more than the first page's 30 items.
        waitFor { compose.onAllNodes(hasScrollToIndexAction())[1].runCatching { performScrollToIndex(59) }.isSuccess }
        waitForText("Recipe 59")
        compose.onNodeWithContentDescription("Scroll to top").performClick()
        // A lazy list composes only items near the view, so "Recipe 1" reappears only once the
        // list is back at the top.
        waitForText("Recipe 1")
    }

    @Test
    fun doneListsTheRecipesWhoseTitleHoldsTheTextAndTheIconClearsIt() {
        // Lowercase on purpose: LIKE ignores case, so "soup" finds Soup 10 to Soup 60.
        search("soup")
        waitFor { !shows("Recipe 1") }
        assertTrue(shows("Soup 10"))
        compose.onNodeWithContentDescription("Clear").performClick()
        // shows matches the whole text, so this checks that the field no longer holds "soup", not
        // that the Soup cards are gone.
        assertFalse(shows("soup"))
    }

    @Test
    fun aChipListsTheRecipesHavingThatIngredientAndASecondTapClearsIt() {
        // Odd ids hold beef, so Recipe 2 (chicken and rice) must disappear while Recipe 1 stays.
        compose.onNodeWithText("beef").performClick()
        waitFor { !shows("Recipe 2") }
        assertTrue(shows("Recipe 1"))
        compose.onNodeWithText("beef").performClick()
        waitForText("Recipe 2")
    }

    @Test
    fun showFavoritesListsTheFavouritesOnlyAndShowAllGoesBack() {
        // Written straight to the database before the switch, so recipe 50, Soup 50, is the only
        // favourite.
        db { dao.updateFavorite(50, true) }
        compose.onNodeWithText("Show Favorites").performClick()
        waitForText("Soup 50")
        assertFalse(shows("Recipe 1"))
        compose.onNodeWithText("Show All").performClick()
        waitForText("Recipe 1")
    }

    @Test
    fun noResultShowsRetryWhichReloads() {
        search("zzz")
        waitForText("No recipes found")
        // The filter is cleared first, so Retry reloads with no title text and Recipe 1 can
        // return.
        compose.onNodeWithContentDescription("Clear").performClick()
        compose.onNodeWithText("Retry").performClick()
        waitForText("Recipe 1")
        // Exactly one heading, so the retry did not leave a second list on screen.
        assertEquals(1, compose.onAllNodesWithText("Recipes Results").fetchSemanticsNodes().size)
    }
}
