/*
 * Holds a chat reply: its id, the model named, and its list of choices.
 */
package com.selrarix.chat.data

data class ChatResponse(
    val id: String,
    val choices: List<Choice>,
    val model: String
)
