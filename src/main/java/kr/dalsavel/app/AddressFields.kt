package kr.dalsavel.app

import android.annotation.SuppressLint
import android.app.Dialog
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.LinearLayout
import org.json.JSONObject

/** Region, the address found by [searchAddress], and the detail a person types. */
class AddressFields(val activity: CustomerActivity, parent: LinearLayout, initial: JSONObject) {
    private val region = activity.field(parent, "지역 (시·구·동)")
    private val base = activity.field(parent, "주소")
    private var postcode = ""

    init {
        parent.addView(activity.button("주소 검색", true) {
            activity.searchAddress { region.setText(it.region); base.setText(it.address); postcode = it.postcode }
        })
        parent.addView(activity.gap())
    }

    private val detail = activity.field(parent, "상세 주소 (동·호수)")

    init {
        load(initial)
    }

    fun load(saved: JSONObject) {
        region.setText(saved.s("region"))
        base.setText(saved.s("baseAddress"))
        detail.setText(saved.s("detail"))
        postcode = saved.s("postcode")
    }

    fun data(): JSONObject = JSONObject()
        .put("region", region.text.toString().trim()).put("baseAddress", base.text.toString().trim())
        .put("detail", detail.text.toString().trim()).put("postcode", postcode)
        .put("address", "${base.text.toString().trim()} ${detail.text.toString().trim()}".trim())
}

/** Opens the address page; its chosen address comes back as the JSON that [SelectedAddress.parse] checks. */
@SuppressLint("SetJavaScriptEnabled")
fun CustomerActivity.searchAddress(chosen: (SelectedAddress) -> Unit) {
    val dialog = Dialog(this)
    val page = WebView(this)
    page.settings.javaScriptEnabled = true
    page.addJavascriptInterface(object {
        @JavascriptInterface
        fun post(message: String) = runOnUiThread {
            val address = SelectedAddress.parse(message) ?: return@runOnUiThread error("주소를 다시 선택해 주세요.")
            dialog.dismiss()
            chosen(address)
        }
    }, "AddressBridge")
    page.loadUrl("file:///android_asset/address.html")
    dialog.setContentView(page)
    dialog.setOnDismissListener { if (addressDialog === dialog) addressDialog = null }
    addressDialog = dialog
    dialog.show()
}
