package com.talrotix.keyboard.ime

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The program's start: `mvn -q test -Dtest=StartExample -Dtext="hello world"` types the text on the
 * keyboard's keys into an EditText, prints the field's text and saves the input view (the bar above the
 * keys) as a PNG (-Dpng=PATH, default target/keyboard.png). Skipped without -Dtext.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test fun typeText() {
        val text = System.getProperty("text")
        assumeTrue(text != null)
        val host = ImeHost()
        host.type(text!!)
        println(host.text)
        val view = host.ime.containerView!!
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File(System.getProperty("png") ?: "target/keyboard.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("keyboard: $png")
    }
}
