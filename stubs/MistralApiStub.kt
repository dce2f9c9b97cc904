// Stand-in for the Mistral API, which can't be reached here: a small HTTP server on this machine
// that computes every answer from the request. Tests point the app at it with -Dmistral.baseUrl.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class MistralApiStub : AutoCloseable {
    /** Id and name of each model served; the API gives some models no name. */
    val models = listOf("mistral-small-latest" to "Mistral Small", "codestral-latest" to "Codestral", "open-mistral-nemo" to null)
    val chatRequests = CopyOnWriteArrayList<JSONObject>()
    /** While a test holds it, chat answers wait. */
    val answers = ReentrantLock()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}/v1"

    init {
        server.createContext("/v1/models") {
            it.reply(200, JSONObject().put("data", JSONArray(models.map { (id, name) ->
                JSONObject().put("id", id).put("name", name ?: JSONObject.NULL)
            })))
        }
        server.createContext("/v1/chat/completions", ::chat)
        server.start()
    }

    private fun chat(exchange: HttpExchange) {
        answers.withLock { }
        if (exchange.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true) {
            return exchange.reply(401, JSONObject().put("message", "Unauthorized"))
        }
        val request = JSONObject(exchange.requestBody.reader().readText())
        chatRequests.add(request)
        val model = request.optString("model")
        if (models.none { it.first == model }) return exchange.reply(400, JSONObject().put("message", "Invalid model: $model"))
        val messages = request.optJSONArray("messages") ?: JSONArray()
        val contents = List(messages.length()) { messages.getJSONObject(it) }
            .map { if (it.has("role") && it.has("content")) it.getString("content") else null }
        if (contents.isEmpty() || null in contents) {
            return exchange.reply(422, JSONObject().put("message", "Each message needs a role and a content"))
        }
        val message = JSONObject().put("role", "assistant").put("content", "$model read ${contents.size} message(s), the last: ${contents.last()}")
        exchange.reply(200, JSONObject().put("id", "chat-${chatRequests.size}").put("model", model)
            .put("choices", JSONArray().put(JSONObject().put("index", 0).put("message", message))))
    }

    private fun HttpExchange.reply(code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
