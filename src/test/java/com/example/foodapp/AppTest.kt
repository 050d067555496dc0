/*
 * Base for the app's Robolectric tests. Before each test, a RecipeApiStub on a free local port
 * serves the JSON that serve() writes to a temporary file, and foodapp.api.url points the app at
 * it. Tests then launch MainActivity and poll the screen and Room with waitFor until what they
 * expect appears. Uncaught exceptions from any thread are collected and rethrown after cleanup.
 */
package com.example.foodapp

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.foodapp.database.AppDatabase
import com.example.foodapp.http.types.Recipe
import com.example.foodapp.utils.DataClassMapper
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.RecipeApiStub
import java.io.File

// MainActivity under Robolectric against the recipe API stand-in, which serves recipes(65) unless a test serves
// others, on a database of its own.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp") // a phone's screen, where the splash's retry button is in view
abstract class AppTest {
    /**
     * Empty rule because ActivityScenario, not the rule, starts the activity, so compose queries
     * find nodes only after launch().
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val dataFile = File.createTempFile("recipes", ".json").apply { deleteOnExit() }
    val api = RecipeApiStub(dataFile)
    /**
     * A getter, so each use calls getInstance again and reaches the database that exists after
     * startApi cleared the old one.
     */
    val dao get() = AppDatabase.getInstance(ApplicationProvider.getApplicationContext()).recipeDao()

    // As on Android, where an exception that no code catches ends the app, such an exception fails the test
    private val crashes = mutableListOf<Throwable>()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun startApi() {
        // The handler is JVM-wide; each test's @Before installs one that records into that test's
        // own list.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(crashes) { crashes += e } }
        // AppDatabase keeps one instance; each test gets a new one in its own app data folder
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Subclasses' @Before methods run after this one, so they can serve other data or store
        // rows before they launch.
        serve(recipes(65))
        // Set before any launch, since RecipeRepository reads the property when it is built.
        System.setProperty("foodapp.api.url", api.url)
    }

    @After
    fun stop() {
        // null when the test never launched.
        scenario?.close()
        api.stop()
        // Thrown last, so the activity and server are already closed; only the first crash is
        // reported.
        synchronized(crashes) { crashes.firstOrNull()?.let { throw it } }
    }

    /**
     * The server rereads the file on every request, so a new serve() takes effect from the next
     * request, even after launch.
     */
    fun serve(recipes: List<Recipe>) = dataFile.writeText(Gson().toJson(recipes))

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    // Runs what Room and OkHttp post to the main thread until the condition holds
    fun waitFor(condition: () -> Boolean) {
        // Allows up to 20 seconds, checking about every 10 ms; after that the test fails with
        // IllegalStateException "timed out".
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Robolectric's main looper runs queued tasks only when told; idle() runs those ready
            // now, including the app's UI updates.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Matches the whole text exactly and case-sensitively, so shows("Recipe 1") is false for a
     * card titled "Recipe 10".
     */
    fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    fun waitForText(text: String) = waitFor { shows(text) }

    /**
     * Blocks the test thread until the suspend DAO call ends, and returns its result.
     */
    fun <T> db(query: suspend () -> T) = runBlocking { query() }

    /**
     * Stores recipes 1 to count through DataClassMapper, so their favourite flags start false.
     */
    fun store(count: Int) = db { dao.insertAll(recipes(count).map { DataClassMapper().httpToDatabaseRecipe(it) }) }

    // Recipe i: "Recipe i", or "Soup i" when i is a multiple of 10; chicken and rice when i is even, else beef and potato
    fun recipes(count: Int, dateUpdated: String = "2026-12-01") = (1..count).map { i ->
        Recipe(
            i, if (i % 10 == 0) "Soup $i" else "Recipe $i", "FoodApp", "", i % 5 + 1, "", "", "",
            if (i % 2 == 0) listOf("chicken", "rice") else listOf("beef", "potato"),
            "2026-11-01", dateUpdated, 1793750400L + i, 1796342400L + i
        )
    }
}
