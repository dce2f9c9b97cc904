/*
 * Binds chat messages to item_message rows and styles each row by whether the user wrote it: user
 * rows sit at the right with the label hidden, and replies sit at the left with the model name
 * above the text.
 */
package com.selrarix.chat.ui

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrarix.chat.R
import com.selrarix.chat.data.Message

/**
 * Shows the user's messages on the right and the replies on the left, each reply under the name
 * of the model that wrote it.
 */
class MessageAdapter(private val messages: List<Message>) : RecyclerView.Adapter<MessageAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val modelLabel: TextView = view.findViewById(R.id.modelLabel)
        val messageText: TextView = view.findViewById(R.id.messageText)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false))

    override fun getItemCount(): Int = messages.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val message = messages[position]
        (holder.itemView as LinearLayout).gravity = if (message.isUser) Gravity.END else Gravity.START
        holder.modelLabel.text = message.modelUsed
        holder.modelLabel.visibility = if (message.isUser) View.GONE else View.VISIBLE
        holder.messageText.text = message.content
        holder.messageText.setBackgroundResource(if (message.isUser) R.color.user_message else R.color.reply_message)
    }
}
