package com.altatix.client.response

/** A card for the chat: its [id], which [card] it is, its [title], and the [data] it shows. */
data class WidgetResponse(
    val id: String,
    val card: String,
    val title: String,
    val data: Map<String, Any?>,
)
