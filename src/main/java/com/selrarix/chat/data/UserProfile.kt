/*
 * Holds three free-text profile fields, each defaulting to empty, and renders the non-blank ones
 * as labelled lines.
 */
package com.selrarix.chat.data

data class UserProfile(
    val name: String = "",
    val bio: String = "",
    val preferences: String = ""
) {
    /**
     * True only when all three fields are blank, so whitespace-only input counts as empty.
     */
    fun isEmpty(): Boolean = name.isBlank() && bio.isBlank() && preferences.isBlank()
    
    /**
     * Appends one newline-ended line per non-blank field, in name, bio, preferences order; an
     * all-blank profile yields an empty string.
     */
    fun toContextString(): String {
        val sb = StringBuilder()
        if (name.isNotBlank()) sb.append("Name: $name\n")
        if (bio.isNotBlank()) sb.append("Bio: $bio\n")
        if (preferences.isNotBlank()) sb.append("Preferences: $preferences\n")
        return sb.toString()
    }
}
