/*
 * Holds one chat request: model, messages, a temperature defaulting to 0.7, and streaming off by
 * default.
 */
package com.selrarix.chat.data

data class ChatRequest(
    val model: String,
    val messages: List<Message>,
    val temperature: Double = 0.7,
    val stream: Boolean = false
)
