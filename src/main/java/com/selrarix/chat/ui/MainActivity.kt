/*
 * Runs a single-screen chat against a Mistral client. The user types a message, which is added to
 * the shared messages list shown by the RecyclerView, and the whole list is then sent with the
 * model picked in the dropdown. onCreate must run first, because it builds prefs, client and every
 * lateinit view before the setup methods attach listeners. Models are fetched once at startup into
 * availableModels, which sendMessage later uses to turn the displayed name back into a model id. A
 * profile kept in SharedPreferences is edited through a dialog and can be prepended to the first
 * request of a conversation.
 */
package com.selrarix.chat.ui

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.TextInputEditText
import com.selrarix.chat.R
import com.selrarix.chat.api.MistralClient
import com.selrarix.chat.data.Message
import com.selrarix.chat.data.UserProfile
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /**
     * The three profile keys are read, written and removed together by loadUserProfile,
     * saveUserProfile and deleteUserProfile, so a new profile field needs a key here and an entry
     * in all three.
     */
    companion object {
        private const val PREFS_NAME = "mistral_chat_prefs"
        private const val KEY_USER_PREFS = "user_preferences"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_USER_BIO = "user_bio"

        private const val API_KEY = "YOUR_API_KEY"
    }

    private lateinit var toolbar: MaterialToolbar
    private lateinit var recyclerView: RecyclerView
    private lateinit var inputField: TextInputEditText
    private lateinit var sendButton: MaterialButton
    private lateinit var modelSelector: AutoCompleteTextView
    private lateinit var progressIndicator: LinearProgressIndicator

    private lateinit var adapter: MessageAdapter
    /**
     * Holds the conversation. It is passed to MessageAdapter, and every change to it in this class
     * is followed by a notify call so the list view stays in step.
     */
    private val messages = mutableListOf<Message>()
    private lateinit var prefs: SharedPreferences
    private var client: MistralClient? = null
    /**
     * Each pair holds the model id first and its display name second. The list stays empty until
     * loadModels completes and is replaced by MistralClient.AVAILABLE_MODELS when the fetch fails.
     */
    private var availableModels: List<Pair<String, String>> = emptyList()  // id -> name

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        client = MistralClient(API_KEY)

        // Initialize views
        toolbar = findViewById(R.id.toolbar)
        recyclerView = findViewById(R.id.recyclerView)
        inputField = findViewById(R.id.inputField)
        sendButton = findViewById(R.id.sendButton)
        modelSelector = findViewById(R.id.modelSelector)
        progressIndicator = findViewById(R.id.progressIndicator)

        setupToolbar()
        setupRecyclerView()
        loadModels()  // Fetch available models
        setupInput()

        // Focus input and show keyboard
        inputField.requestFocus()
        // The keyboard request runs 100 ms later through the view's message queue, after onCreate
        // has returned, rather than straight after requestFocus.
        inputField.postDelayed({
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT)
        }, 100)
    }

    private fun setupToolbar() {
        toolbar.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.action_profile -> {
                    showProfileDialog()
                    true
                }
                R.id.action_clear -> {
                    showClearChatDialog()
                    true
                }
                R.id.action_about -> {
                    showAboutDialog()
                    true
                }
                else -> false
            }
        }
    }

    private fun setupRecyclerView() {
        adapter = MessageAdapter(messages)
        val layoutManager = LinearLayoutManager(this)
        // stackFromEnd makes a short conversation sit at the bottom of the screen, next to the
        // input field.
        layoutManager.stackFromEnd = true
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
    }

    private fun setupInput() {
        sendButton.setOnClickListener {
            val input = inputField.text?.toString()?.trim()
            // Input is trimmed first, so whitespace-only text sends nothing and the field is left
            // as it is.
            if (input.isNullOrEmpty()) return@setOnClickListener

            // Add user message
            val userMessage = Message(content = input, isUser = true)
            addMessage(userMessage)
            inputField.text?.clear()

            // Send to API
            sendMessage(input)
        }

        inputField.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                toolbar.title = "Mistral Chat"
            }
        }
    }

    private fun loadModels() {
        lifecycleScope.launch {
            // onSuccess and onFailure each return the same Result, so exactly one branch runs.
            // When client is null the whole chain is skipped and availableModels stays empty.
            client?.getModels()?.onSuccess { models ->
                availableModels = models
                runOnUiThread {
                    val modelNames = models.map { it.second }
                    val adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_dropdown_item_1line, modelNames)
                    modelSelector.setAdapter(adapter)
                    // Pre-select a codestral model if available
                    val codestralIndex = models.indexOfFirst { it.first.contains("codestral", ignoreCase = true) }
                    if (codestralIndex >= 0) {
                        modelSelector.setText(modelNames[codestralIndex], false)
                    } else if (modelNames.isNotEmpty()) {
                        modelSelector.setText(modelNames[0], false)
                    }
                }
            }?.onFailure { error ->
                // Use fallback models on error
                availableModels = MistralClient.AVAILABLE_MODELS
                runOnUiThread {
                    val modelNames = availableModels.map { it.second }
                    val adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_dropdown_item_1line, modelNames)
                    modelSelector.setAdapter(adapter)
                    // Pre-select a codestral model, otherwise the first one
                    val codestralIndex = availableModels.indexOfFirst { it.first.contains("codestral", ignoreCase = true) }
                    if (codestralIndex >= 0) {
                        modelSelector.setText(modelNames[codestralIndex], false)
                    } else {
                        modelSelector.setText(modelNames[0], false)
                    }
                }
            }
        }
    }

    private fun addMessage(message: Message) {
        messages.add(message)
        // The new item is always the last one, so the insert is notified at size - 1 and the list
        // scrolls there to keep the latest message visible.
        adapter.notifyItemInserted(messages.size - 1)
        recyclerView.scrollToPosition(messages.size - 1)
    }

    private fun sendMessage(userInput: String) {
        val selectedModelName = modelSelector.text.toString()
        // The field holds a display name, so it is matched back to its id. If nothing matches, for
        // example when no models loaded, the request uses "mistral-small-latest". With two models
        // of the same name, the first one wins.
        val selectedModel = availableModels.find { it.second == selectedModelName }?.first
            ?: "mistral-small-latest"

        // Load user profile for context
        val userProfile = loadUserProfile()
        val profileContext = if (!userProfile.isEmpty()) {
            "\n[User Profile]\n${userProfile.toContextString()}\n"
        } else ""

        // Build conversation history (convert Message to simple format for API)
        val apiMessages = messages.map { Message(content = it.content, isUser = it.isUser) }.toMutableList()

        // Prepend profile context as system-like message if it exists and this is the first message
        if (profileContext.isNotEmpty() && apiMessages.size == 1) {
            apiMessages.add(0, Message(content = profileContext, isUser = true))
        }

        // The button stays disabled until the launched request finishes, so only one chat call
        // runs at a time. The block's last two lines re-enable it after success, after failure, and also when
        // client is null, because the null-safe chain then skips both branches.
        sendButton.isEnabled = false
        progressIndicator.visibility = View.VISIBLE

        lifecycleScope.launch {
            client?.chat(selectedModel, apiMessages)?.onSuccess { responsePair ->
                val (response, usedModel) = responsePair
                val aiMessage = Message(content = response, isUser = false, modelUsed = usedModel)
                addMessage(aiMessage)
            }?.onFailure { error ->
                val errorMessage = Message(
                    content = "Error: ${error.message}",
                    isUser = false,
                    modelUsed = "Error"
                )
                addMessage(errorMessage)
            }

            sendButton.isEnabled = true
            progressIndicator.visibility = View.GONE
        }
    }

    // User Profile Management

    private fun loadUserProfile(): UserProfile {
        // Missing keys read as empty strings, so after deleteUserProfile this returns a profile
        // whose fields are all empty rather than null.
        return UserProfile(
            name = prefs.getString(KEY_USER_NAME, "") ?: "",
            bio = prefs.getString(KEY_USER_BIO, "") ?: "",
            preferences = prefs.getString(KEY_USER_PREFS, "") ?: ""
        )
    }

    private fun saveUserProfile(profile: UserProfile) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next loadUserProfile sees the new values.
        prefs.edit()
            .putString(KEY_USER_NAME, profile.name)
            .putString(KEY_USER_BIO, profile.bio)
            .putString(KEY_USER_PREFS, profile.preferences)
            .apply()
    }

    private fun deleteUserProfile() {
        prefs.edit()
            .remove(KEY_USER_NAME)
            .remove(KEY_USER_BIO)
            .remove(KEY_USER_PREFS)
            .apply()
    }

    private fun showProfileDialog() {
        val profile = loadUserProfile()
        val dialogView = layoutInflater.inflate(R.layout.dialog_profile, null)

        val nameInput: TextInputEditText = dialogView.findViewById(R.id.nameInput)
        val bioInput: TextInputEditText = dialogView.findViewById(R.id.bioInput)
        val preferencesInput: TextInputEditText = dialogView.findViewById(R.id.preferencesInput)

        nameInput.setText(profile.name)
        bioInput.setText(profile.bio)
        preferencesInput.setText(profile.preferences)

        AlertDialog.Builder(this)
            .setView(dialogView)
            .setPositiveButton(R.string.save) { _, _ ->
                val newProfile = UserProfile(
                    name = nameInput.text?.toString() ?: "",
                    bio = bioInput.text?.toString() ?: "",
                    preferences = preferencesInput.text?.toString() ?: ""
                )
                saveUserProfile(newProfile)
                // A blank name clears the subtitle instead of showing spaces.
                toolbar.subtitle = if (newProfile.name.isNotBlank()) newProfile.name else null
            }
            .setNegativeButton(R.string.cancel, null)
            .setNeutralButton(R.string.delete) { _, _ ->
                deleteUserProfile()
                // Delete removes the keys and also clears the subtitle that showed the saved name.
                toolbar.subtitle = null
            }
            .show()
    }

    private fun showClearChatDialog() {
        AlertDialog.Builder(this)
            .setMessage(R.string.clear_chat_confirm)
            .setPositiveButton(R.string.yes) { _, _ ->
                messages.clear()
                // Every row is removed at once, so the whole adapter is refreshed rather than
                // notified item by item. The stored profile is kept, and because the next message
                // makes the size 1 again, the profile is prepended once more.
                adapter.notifyDataSetChanged()
            }
            .setNegativeButton(R.string.no, null)
            .show()
    }

    private fun showAboutDialog() {
        AlertDialog.Builder(this)
            .setMessage(R.string.about_text)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
