/*
 * Turns a raw JSON string into a SelectedAddress, returning null for input that is too long,
 * malformed, not of the selected type, or breaks a field rule.
 */
package kr.dalsavel.app

import org.json.JSONObject

/**
 * 선택된 주소 1건. [parse] 는 들어온 JSON 문자열을 엄격히 검증한다.
 */
data class SelectedAddress(
    val region: String,
    val address: String,
    val postcode: String,
) {

    companion object {

        fun parse(value: String): SelectedAddress? {
            try {
                // The length is checked before JSON parsing, so oversized input is never parsed.
                if (value.length > MAX_RAW) return null

                val json = JSONObject(value)
                val region = json.s("region").trim()
                val address = json.s("address").trim()
                // The postcode is not trimmed, so surrounding spaces make the five-digit pattern
                // fail.
                val postcode = json.s("postcode")

                // 선택 완료 메시지가 아니면 거절한다.
                if (json.s("type") != "selected") return null

                if (region.length !in 1..100) return null
                if (address.length !in 5..300) return null
                if (!postcode.matches(Regex("[0-9]{5}"))) return null

                // 눈에 보이지 않는 제어 문자는 거절한다.
                if ((region + address).any { it.isISOControl() }) return null

                return SelectedAddress(region, address, postcode)
            } catch (e: Exception) {
            }
            // An exception from parsing or from reading fields also ends here as null.
            return null
        }

        private const val MAX_RAW = 4_096
    }
}
