/*
 * Sends bearer-authorized HTTP requests to a chat-completion API and returns each answer as a
 * Result. Both public methods go through call, which works on Dispatchers.IO, posts a JSON body
 * when one is given, and turns a status of 400 or more into a failure that holds the status and
 * the error body. Otherwise call hands the decoded JSON object to a parse lambda chosen per
 * endpoint. An exception from the network or from parse, such as a missing key, comes back as
 * Result.failure instead of being thrown.
 */
package com.selrarix.chat.api

import com.selrarix.chat.data.ChatRequest
import com.selrarix.chat.data.ChatResponse
import com.selrarix.chat.data.Choice
import com.selrarix.chat.data.Message
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Client for the Mistral API, at the address in the system property mistral.baseUrl if set.
 */
class MistralClient(private val apiKey: String) {

    companion object {
        /** Shown when the model list can't be fetched: first the id, second the name. */
        val AVAILABLE_MODELS = listOf(
            "mistral-large-latest" to "Mistral Large",
            "mistral-small-latest" to "Mistral Small",
            "codestral-latest" to "Codestral"
        )
    }

    private val baseUrl = System.getProperty("mistral.baseUrl", "https://api.mistral.ai/v1")

    suspend fun getModels(): Result<List<Pair<String, String>>> = call("models", null) { json ->
        val data = json.getJSONArray("data")
        List(data.length()) { i ->
            val model = data.getJSONObject(i)
            val id = model.getString("id")
            // isNull is true for an absent key as well as for JSON null, so a model without a name
            // is labelled by its id, e.g. open-mistral-nemo to open-mistral-nemo.
            id to if (model.isNull("name")) id else model.getString("name")
        }
    }

    suspend fun chat(model: String, messages: List<Message>): Result<Pair<String, String>> {
        val request = ChatRequest(model, messages)
        val body = JSONObject()
            .put("model", request.model)
            .put("messages", JSONArray(request.messages.map {
                JSONObject().put("role", if (it.isUser) "user" else "assistant").put("content", it.content)
            }))
            .put("temperature", request.temperature)
            .put("stream", request.stream)
        return call("chat/completions", body) { json ->
            val choices = json.getJSONArray("choices")
            val response = ChatResponse(json.getString("id"), List(choices.length()) { i ->
                val choice = choices.getJSONObject(i)
                Choice(choice.getInt("index"), Message(content = choice.getJSONObject("message").getString("content"), isUser = false))
            }, json.getString("model"))
            // Only the first choice is used; an empty choices array makes first() throw, which
            // call returns as a failure.
            response.choices.first().message.content to response.model
        }
    }

    private suspend fun <T> call(path: String, body: JSONObject?, parse: (JSONObject) -> T): Result<T> =
        withContext(Dispatchers.IO) {
            runCatching {
                val connection = URL("$baseUrl/$path").openConnection() as HttpURLConnection
                connection.setRequestProperty("Authorization", "Bearer $apiKey")
                // Only calls with a body write one, and opening the output stream makes
                // HttpURLConnection send POST instead of its default GET.
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val code = connection.responseCode
                // inputStream throws on error statuses, so the body is read from errorStream,
                // which may be null and then yields empty text.
                val stream = if (code < 400) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                if (code >= 400) error("HTTP $code: $text")
                parse(JSONObject(text))
            }
        }
}
