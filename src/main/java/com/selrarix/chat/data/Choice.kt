/*
 * Pairs one returned Message with its index among a response's choices.
 */
package com.selrarix.chat.data

data class Choice(
    val index: Int,
    val message: Message
)
