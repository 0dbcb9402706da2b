/*
 * Asks for an account name in a dialog and passes back a JSON credential built from the provider,
 * the name, the nonce and the client id; cancel reports two nulls.
 */
package kr.dalsavel.app

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import org.json.JSONObject

/**
 * STAND-IN for the Kakao and Google sign-in SDKs, which cannot be had here. It asks for an account
 * name and answers a credential bound to the server's nonce; the stub server checks it against its
 * challenge. Nothing here signs anyone in with a real provider.
 */
class CustomerSocial(private val activity: Activity) {
    fun available(provider: String) = provider == "kakao" || provider == "google"

    fun authenticate(provider: String, clientId: String, nonce: String, done: (credential: String?, failure: String?) -> Unit) {
        val account = EditText(activity).apply { hint = "계정 (이메일)" }
        AlertDialog.Builder(activity).setTitle(if (provider == "kakao") "카카오 계정" else "Google 계정").setView(account)
            .setNegativeButton("취소") { _, _ -> done(null, null) }
            .setPositiveButton("계속") { _, _ ->
                val subject = account.text.toString().trim()
                if (subject.isEmpty()) done(null, "계정을 입력해 주세요.")
                else done(JSONObject().put("provider", provider).put("subject", subject).put("nonce", nonce).put("clientId", clientId).toString(), null)
            }
            .show()
    }

    fun signOut() {}
}
