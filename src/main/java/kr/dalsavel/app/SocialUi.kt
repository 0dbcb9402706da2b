/*
 * Builds the social login UI for CustomerActivity. It shows provider buttons filtered by server
 * config, and runs a login or link flow: fetch a server challenge, authenticate with the provider
 * using its nonce, then post the credential. It shows a sign-up form when the server requires
 * registration, and a screen that lists and unlinks connections. The socialSigning flag blocks
 * overlapping flows, and screenGeneration drops provider callbacks that arrive after the screen
 * has changed.
 */
package kr.dalsavel.app

import android.graphics.Color
import android.widget.LinearLayout
import org.json.JSONObject

/** 소셜 로그인 버튼·시작·가입 완료·연결 관리 화면. */

internal fun socialName(provider: String): String = if (provider == "kakao") "카카오" else "Google"

// 서버 설정에서 켜져 있고 기기에서 쓸 수 있는 간편 로그인 버튼만 [target] 에 붙인다.
internal fun CustomerActivity.socialButtons(target: LinearLayout, link: Boolean = false, excluded: Set<String> = emptySet()) {
    val provider = CustomerSocial(this)
    // Buttons are added only after the config request returns; excluded lets the connections
    // screen hide providers that are already linked.
    work({ api.get("/api/platform/auth/social/config") }) { config ->
        listOf("kakao", "google").filter { it !in excluded && config.b(it) && provider.available(it) }.forEach { network ->
            target.addView(button("${socialName(network)}${if (link) " 계정 연결" else "로 계속하기"}") {
                startSocial(network, config.s("googleClientId"), link)
            }.apply {
                setTextColor(if (network == "kakao") Color.rgb(25, 25, 25) else ink)
                background = surface(if (network == "kakao") Color.rgb(254, 229, 0) else Color.WHITE, 14)
                val icon = getDrawable(if (network == "kakao") R.drawable.ic_kakao_login else R.drawable.ic_google_login)
                icon?.setBounds(0, 0, dp(22), dp(22))
                setCompoundDrawables(icon, null, null, null)
                compoundDrawablePadding = dp(14)
            })
            target.addView(gap(12))
        }
    }
}

internal fun CustomerActivity.startSocial(provider: String, clientId: String, link: Boolean) {
    // Re-entry guard: a second tap while a flow is running is ignored.
    if (socialSigning) return
    socialSigning = true
    // Captured so the provider callback can tell whether the user left this screen in the
    // meantime.
    val generation = screenGeneration
    work({
        try {
            postJson(api, "/api/platform/auth/social/challenge", JSONObject().put("provider", provider).put("intent", if (link) "link" else "login"))
        } finally {
            runOnUiThread { socialSigning = false }
        }
    }) { challenge ->
        socialSigning = true
        // The flag is raised again here because the finally around the challenge request clears it
        // once that request ends.
        try {
            CustomerSocial(this).authenticate(provider, clientId, challenge.s("nonce")) { credential, failure ->
                socialSigning = false
                // For example, if screenGeneration was 3 when the flow started and navigation
                // moved it to 4, the result is dropped.
                if (isFinishing || generation != screenGeneration) return@authenticate
                when {
                    failure != null -> error(failure)
                    // No failure and no credential is treated as the user cancelling.
                    credential == null -> toast("로그인을 취소했어요.")
                    else -> {
                        socialSigning = true
                        work({
                            try {
                                postJson(api, "/api/platform/auth/social/complete", JSONObject()
                                    .put("challenge", challenge.s("challenge")).put("credential", credential))
                            } finally {
                                runOnUiThread { socialSigning = false }
                            }
                        }) { result ->
                            when {
                                // Linking returns to a refreshed connections screen, a
                                // registration request opens the sign-up form with the same
                                // result, and anything else is a login.
                                result.b("linked") -> { toast("간편 로그인을 연결했어요."); socialConnections() }
                                result.b("registrationRequired") -> socialRegister(result)
                                else -> finishCustomerLogin(result)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            socialSigning = false
            error("간편 로그인을 시작하지 못했습니다. 다시 시도해 주세요.")
        }
    }
}

internal fun CustomerActivity.finishCustomerLogin(result: JSONObject) {
    vault.token = result.s("token"); vault.user = result.getJSONObject("user")
    // afterLogin is cleared before it runs, so a pending action fires at most once; with none
    // pending, the home tab opens.
    val next = afterLogin; afterLogin = null; next?.invoke() ?: openTab("home")
}

internal fun CustomerActivity.socialRegister(proof: JSONObject) {
    screen("마지막으로 두 가지만 알려주세요", "${socialName(proof.s("provider"))} 인증을 마쳤어요. 청소 예약에 필요한 정보입니다.", { login() }, false)
    val name = field(body, "이름", proof.s("name")); val phone = field(body, "연락처")
    body.addView(button("이용·개인정보 안내 읽기", true) { policyDialog() })
    body.addView(gap())
    val terms = check(body, "이용 안내에 동의합니다. (필수)")
    val privacy = check(body, "개인정보 수집·이용에 동의합니다. (필수)")
    // Created with an empty handler so that the real listener below can refer to action itself.
    val action = button("가입하고 시작하기") { }
    action.setOnClickListener {
        // Both checkboxes must be ticked, which is why the request sends both acceptances as true.
        if (!terms.isChecked || !privacy.isChecked) return@setOnClickListener error("필수 안내를 확인하고 동의해 주세요.")
        // Disabled during the request and re-enabled in the finally whether the request succeeds
        // or fails, so repeated taps cannot send duplicate sign-ups.
        action.isEnabled = false
        work({
            try {
                postJson(api, "/api/platform/auth/social/register", JSONObject()
                    .put("ticket", proof.s("ticket")).put("name", name.text.toString())
                    .put("phone", phone.text.toString()).put("termsAccepted", true).put("privacyAccepted", true))
            } finally { runOnUiThread { action.isEnabled = true } }
        }) { finishCustomerLogin(it) }
    }
    body.addView(action)
    body.addView(gap(20))
    body.addView(label("이미 고객 계정이 있다면 기존 아이디로 로그인한 뒤 ‘내 정보 → 로그인 방법’에서 연결해 주세요. 예약 내역을 그대로 사용할 수 있어요.", 16, false, muted))
    body.addView(gap()); body.addView(button("기존 아이디로 로그인하기", true) { login() })
}

internal fun CustomerActivity.socialConnections() {
    screen("로그인 방법", "연결한 계정으로 같은 예약과 고객 정보를 이용해요.", { profile() })
    work({ api.get("/api/platform/auth/social/connections") }) { status ->
        val providers = status.optJSONArray("providers")?.let { array -> (0 until array.length()).map { array.getString(it) }.toSet() } ?: emptySet()
        if (status.b("hasPassword")) {
            body.addView(card("아이디·비밀번호 로그인", "기존 아이디로 계속 로그인할 수 있어요."))
            body.addView(button("비밀번호 변경", true) { password() }); body.addView(gap())
        }
        providers.forEach { network ->
            val box = card("${socialName(network)} 연결됨")
            // Unlinking is offered only while another method would remain: with no password and
            // exactly one provider, no button appears, and the card below explains why.
            if (status.b("hasPassword") || providers.size > 1) box.addView(button("연결 해제", true) {
                confirm("로그인 연결 해제", "${socialName(network)}로 로그인하는 연결을 해제할까요? 예약과 회원 정보는 유지됩니다.") {
                    // After the delete, socialConnections is called again to redraw the list from
                    // fresh server state.
                    work({ api.request("DELETE", "/api/platform/auth/social/connections/$network") }) { socialConnections() }
                }
            })
            body.addView(box)
        }
        if (!status.b("hasPassword") && providers.size == 1) body.addView(card("로그인 방법을 하나 더 연결할 수 있어요", "마지막 로그인 방법은 해제할 수 없습니다."))
        // Link buttons skip providers that are already connected.
        val target = column(); body.addView(target); socialButtons(target, link = true, excluded = providers)
    }
}
