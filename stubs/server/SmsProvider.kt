/*
 * Sends nothing and ignores all three arguments: every call returns "sms-" followed by the result
 * of id().
 */
package kr.dalsavel.app

/**
 * STAND-IN for the SMS provider that live mode sends through, which can't be had here: it accepts
 * every message and answers the id of its receipt. No text leaves this machine.
 */
object SmsProvider {
    fun send(sender: String, to: String, text: String): String = "sms-" + id()
}
