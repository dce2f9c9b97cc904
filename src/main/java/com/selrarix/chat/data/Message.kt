/*
 * Holds one chat message, flagged as user-sent or not; id and timestamp each default to the clock
 * in milliseconds, read separately at construction.
 */
package com.selrarix.chat.data

data class Message(
    val id: String = System.currentTimeMillis().toString(),
    val content: String,
    val isUser: Boolean,
    val timestamp: Long = System.currentTimeMillis(),
    val modelUsed: String? = null
)
