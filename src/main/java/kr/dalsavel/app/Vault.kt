package kr.dalsavel.app

import android.content.Context
import org.json.JSONObject

/**
 * Session kept in the app's SharedPreferences. The customer app signs in on its own; the workspace,
 * the owner console and the call service share one session.
 */
class Vault(context: Context) {
    private val preferences = context.getSharedPreferences(
        if (context is CustomerActivity) "customer-vault" else "vault", Context.MODE_PRIVATE
    )
    val url = "https://api.app-server.example"
    var token: String
        get() = preferences.getString("token", "").orEmpty()
        set(value) = preferences.edit().putString("token", value).apply()
    var user: JSONObject
        get() = JSONObject(preferences.getString("user", "{}").orEmpty())
        set(value) = preferences.edit().putString("user", value.toString()).apply()
    var username: String
        get() = preferences.getString("username", "").orEmpty()
        set(value) = preferences.edit().putString("username", value).apply()
}
