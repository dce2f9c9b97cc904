/*
 * Robolectric tests that drive MainActivity against MistralApiStub's local HTTP server, whose
 * address goes in through mistral.baseUrl. Replies arrive asynchronously, so the helpers poll with
 * waitFor and run pending main-thread work between checks. The server's reply names the model, the
 * message count and the last message, and it records each chat request in chatRequests, which lets
 * the tests assert exact texts and exact request bodies. The last test checks UserProfile
 * directly.
 */
package com.selrarix.chat.ui

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.selrarix.chat.R
import com.selrarix.chat.api.MistralClient
import com.selrarix.chat.data.UserProfile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.MistralApiStub
import kotlin.concurrent.withLock

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val api = MistralApiStub()

    @After
    fun stopApi() = api.close()

    private fun start(baseUrl: String = api.baseUrl): MainActivity {
        // The property is set before the activity is built, so a client created during setup reads
        // this address.
        System.setProperty("mistral.baseUrl", baseUrl)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // This waits until the selector has an adapter, which the tests expect to hold either the
        // fetched model names or the fallback list.
        waitFor { activity.selector.adapter != null }
        return activity
    }

    /**
     * This polls every 10 ms for up to 10 seconds and then fails with "timed out". Each round
     * idles the main looper, so results posted to the main thread are applied before the next
     * check.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private val MainActivity.selector get() = findViewById<AutoCompleteTextView>(R.id.modelSelector)
    private val MainActivity.toolbar get() = findViewById<MaterialToolbar>(R.id.toolbar)
    private val MainActivity.sendButton get() = findViewById<View>(R.id.sendButton)

    /** The messages as the list shows them: the model label, if any, then the text. */
    private fun MainActivity.shown(): List<String> {
        val list = findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = list.adapter!!
        // A fresh holder is bound for each position instead of reading attached rows, so every
        // item is listed, e.g. "Hello" then "codestral-latest: codestral-latest read 1 message(s),
        // the last: Hello".
        return (0 until adapter.itemCount).map {
            val view = adapter.createViewHolder(list, 0).also { holder -> adapter.bindViewHolder(holder, it) }.itemView
            val label = view.findViewById<TextView>(R.id.modelLabel)
            (if (label.visibility == View.VISIBLE) "${label.text}: " else "") + view.findViewById<TextView>(R.id.messageText).text
        }
    }

    private fun MainActivity.send(text: String, wait: Boolean = true) {
        val count = shown().size
        findViewById<TextView>(R.id.inputField).text = text
        sendButton.performClick()
        // A finished send adds two rows, the user's message and the reply or error, and then
        // re-enables the button. With wait = false the caller can inspect the state while the
        // request is still in flight.
        if (wait) waitFor { sendButton.isEnabled && shown().size == count + 2 }
    }

    private fun MainActivity.menu(id: Int): AlertDialog {
        // Idling lets the menu handler show its dialog, which is then taken as the most recent
        // one.
        toolbar.menu.performIdentifierAction(id, 0)
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.press(button: Int) {
        getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun AlertDialog.field(id: Int) = findViewById<TextView>(id)!!

    private fun AutoCompleteTextView.names() = (0 until adapter.count).map { adapter.getItem(it) }

    @Test
    fun startsWithItsViewsAndMenu() {
        val activity = start()
        listOf(R.id.recyclerView, R.id.modelSelector, R.id.sendButton).forEach { assertTrue(activity.findViewById<View>(it).isShown) }
        assertTrue(activity.findViewById<View>(R.id.inputField).hasFocus())
        val menu = activity.toolbar.menu
        assertEquals(listOf(R.id.action_profile, R.id.action_clear, R.id.action_about), (0 until menu.size()).map { menu.getItem(it).itemId })
    }

    @Test
    fun selectorShowsServedModelsWithCodestralSelected() {
        val selector = start().selector
        // open-mistral-nemo has no name on the server, so its id is shown. Codestral is expected
        // to be preselected although it is second, and a touch down and up on the field opens the
        // dropdown.
        assertEquals(listOf("Mistral Small", "Codestral", "open-mistral-nemo"), selector.names())
        assertEquals("Codestral", selector.text.toString())
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { selector.dispatchTouchEvent(MotionEvent.obtain(time, time, it, 5f, 5f, 0)) }
        assertTrue(selector.isPopupShowing)
    }

    @Test
    fun sendShowsTheReplyOfTheSelectedModel() {
        val activity = start()
        // The server's chat handler blocks on this lock, so the request stays in flight while the
        // disabled button and the visible progress indicator are checked.
        api.answers.withLock {
            activity.send("Hello", wait = false)
            assertFalse(activity.sendButton.isEnabled)
            assertTrue(activity.findViewById<View>(R.id.progressIndicator).isShown)
        }
        waitFor { activity.shown().size == 2 }
        // This is a whitespace-only input, and the assertion below expects the list to stay at two
        // rows.
        activity.send("  ", wait = false)
        assertEquals(listOf("Hello", "codestral-latest: codestral-latest read 1 message(s), the last: Hello"), activity.shown())
        assertFalse(activity.findViewById<View>(R.id.progressIndicator).isShown)

        // A name matching no model is expected to send the first served model,
        // mistral-small-latest.
        activity.selector.setText("No such model", false)
        activity.send("Again")
        val sent = api.chatRequests.last()
        assertEquals("mistral-small-latest", sent.getString("model"))
        val messages = sent.getJSONArray("messages")
        // The earlier exchange is sent back as history, with the reply as the assistant turn and
        // its model label stripped.
        assertEquals(listOf("user" to "Hello", "assistant" to activity.shown()[1].substringAfter(": "), "user" to "Again"),
            List(messages.length()) { messages.getJSONObject(it).let { m -> m.getString("role") to m.getString("content") } })
    }

    @Test
    fun failedCallsFallBackToKnownModelsAndShowTheError() {
        // Under this prefix every path, such as /v1/missing/models, matches no server context and
        // gets 404, so the model list falls back to AVAILABLE_MODELS and the send shows an error
        // row.
        val activity = start(api.baseUrl + "/missing")
        assertEquals(MistralClient.AVAILABLE_MODELS.map { it.second }, activity.selector.names())
        assertEquals("Codestral", activity.selector.text.toString())
        activity.send("Hello")
        assertTrue(activity.shown()[1], activity.shown()[1].startsWith("Error: Error: HTTP 404"))
    }

    @Test
    fun profileIsSavedShownAndSentWithTheFirstMessage() {
        val activity = start()
        var dialog = activity.menu(R.id.action_profile)
        dialog.field(R.id.nameInput).text = "Ann"
        dialog.field(R.id.bioInput).text = "Baker"
        dialog.press(BUTTON_POSITIVE)
        assertEquals("Ann", activity.toolbar.subtitle)
        assertEquals("Baker", activity.menu(R.id.action_profile).field(R.id.bioInput).text.toString())

        activity.send("Hello")
        activity.send("Again")
        val first = api.chatRequests[0].getJSONArray("messages")
        // The profile goes out as an extra first message only in the first request. The second
        // request starts directly with "Hello".
        assertEquals("\n[User Profile]\nName: Ann\nBio: Baker\n\n", first.getJSONObject(0).getString("content"))
        assertEquals("Hello", first.getJSONObject(1).getString("content"))
        assertEquals("Hello", api.chatRequests[1].getJSONArray("messages").getJSONObject(0).getString("content"))

        dialog = activity.menu(R.id.action_profile)
        dialog.field(R.id.nameInput).text = " "
        dialog.press(BUTTON_POSITIVE)
        // A blank name leaves the toolbar without a subtitle.
        assertEquals(null, activity.toolbar.subtitle)

        activity.toolbar.subtitle = "Ann"
        // The subtitle is set by hand first, so the check below shows that the neutral button
        // clears it, along with the saved bio.
        activity.menu(R.id.action_profile).press(BUTTON_NEUTRAL)
        assertEquals(null, activity.toolbar.subtitle)
        assertEquals("", activity.menu(R.id.action_profile).field(R.id.bioInput).text.toString())
    }

    @Test
    fun clearChatAsksFirst() {
        val activity = start()
        activity.send("Hello")
        activity.menu(R.id.action_clear).press(BUTTON_NEGATIVE)
        assertEquals(2, activity.shown().size)
        activity.menu(R.id.action_clear).press(BUTTON_POSITIVE)
        assertEquals(0, activity.shown().size)
    }

    @Test
    fun aboutShowsTheAboutText() {
        val dialog = start().menu(R.id.action_about)
        assertEquals(dialog.context.getString(R.string.about_text), dialog.field(android.R.id.message).text.toString())
    }

    @Test
    fun profileContextListsOnlyFilledFields() {
        // Whitespace-only fields count as empty, and toContextString skips blank fields, here the
        // middle one.
        assertTrue(UserProfile(" ", "", "").isEmpty())
        assertFalse(UserProfile(preferences = "tea").isEmpty())
        assertEquals("Name: Ann\nPreferences: tea\n", UserProfile("Ann", " ", "tea").toContextString())
    }
}
