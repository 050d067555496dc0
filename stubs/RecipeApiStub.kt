// Stand-in for the recipe API server, which can't be had here. It serves, from a JSON data file (an array of
// recipes with the API's fields, read again at every request):
//   GET /recipes?page=N   {"count": all recipes, "next": the next page's address or "" on the last page,
//                          "recipes": the page's recipes, 30 a page in the file's order}, or 404 for a page
//                          past the last
//   GET /recipes/{id}     that recipe, or 404 when the file has none with that id
// It listens on this machine (127.0.0.1) on a free port: url is its base address.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class RecipeApiStub(private val dataFile: File) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/recipes") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val recipes = JsonParser().parse(dataFile.readText()).asJsonArray
        val id = exchange.requestURI.path.removePrefix("/recipes").trim('/')
        val body: JsonElement? = if (id.isEmpty()) {
            val page = Regex("(^|&)page=(\\d+)").find(exchange.requestURI.query ?: "")?.groupValues?.get(2)?.toInt() ?: 1
            if (page > 1 && (page - 1) * PAGE_SIZE >= recipes.size()) null else JsonObject().apply {
                addProperty("count", recipes.size())
                addProperty("next", if (page * PAGE_SIZE < recipes.size()) "${url}recipes?page=${page + 1}" else "")
                add("recipes", JsonArray().also { pageRecipes ->
                    recipes.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE).forEach(pageRecipes::add)
                })
            }
        } else {
            recipes.firstOrNull { it.asJsonObject["id"].asString == id }
        }
        val bytes = (body ?: JsonObject()).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private companion object {
        const val PAGE_SIZE = 30
    }
}
