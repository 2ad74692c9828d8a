/*
 * Pairs a chat type and id, and can emit them as a two-field JSONObject.
 */
package com.melneza.velvet

import org.json.JSONObject

data class ChatRef(val type: String, val id: String) {
    fun json(): JSONObject = JSONObject().put("type", type).put("id", id)
}
