/*
 * Reads the activity, section and sign-in details from system properties, signs in to the customer
 * or business vault when a username is given, builds the activity, waits, then prints every
 * TextView and saves a PNG screenshot.
 */
package kr.dalsavel.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode

/**
 * STAND-IN for the phone: starts the server replacement and one activity under Robolectric, as the
 * launcher would, then prints the texts of its first screen and writes a PNG screenshot.
 * Run through the README's start command (-Dactivity=..., optional -Dsection=..., -Dusername=... -Dpassword=...).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Host : AppTest() {
    @Test
    fun start() {
        val name = System.getProperty("activity").orEmpty().ifBlank { "MainActivity" }
        val intent = Intent(context, Class.forName("kr.dalsavel.app.$name"))
        System.getProperty("section").orEmpty().takeIf { it.isNotBlank() }?.let { intent.putExtra("section", it) }
        // The phone starts empty each run: -Dusername and -Dpassword sign in first.
        System.getProperty("username").orEmpty().takeIf { it.isNotBlank() }?.let { username ->
            val customer = name == "CustomerActivity"
            signIn(if (customer) "customer-vault" else "vault", login(username, System.getProperty("password").orEmpty(), if (customer) "customer" else "business"))
        }
        @Suppress("UNCHECKED_CAST")
        screen = Robolectric.buildActivity(intent.component!!.className.let { Class.forName(it) } as Class<Activity>, intent).setup().get()
        settle(2000)
        println("----- $name · first screen -----")
        all().filterIsInstance<TextView>().forEach { println(if (it is EditText) "[${it.hint}] ${it.text}" else it.text) }
        println("-----")
        val view = roots().last()
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("host.out", "target"), "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
