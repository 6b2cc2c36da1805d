/*
 * Tests that choosing the first store image in CategoryActivity makes it the editor's bgframe
 * background, and that a failed download leaves the background unchanged and shows a toast. Before
 * each test, a loopback HttpServer serves a 30×40 cyan PNG at the port and path of the first
 * store_backgrounds entry, so the editor downloads from it. The server is stopped after each test.
 * backgroundAfter hands the store's result back to the editor, waits for loadingDialog to close,
 * and returns what bgframe then shows.
 */
package com.ixritro.photoframes.diwaliphotoeditor

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import com.sun.net.httpserver.HttpServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URL

/** The store's first address, served by a loopback server on the port the setting names. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StoreBackgroundTest {
    private lateinit var server: HttpServer
    private lateinit var address: URL

    @Before
    fun serve() {
        address = URL(RuntimeEnvironment.getApplication().resources.getStringArray(R.array.store_backgrounds)[0])
        val picture = ByteArrayOutputStream()
        // PNG is lossless, so the quality of 100 has no effect. The 30×40 size is what the first
        // test checks at the end.
        solid(30, 40, Color.CYAN).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, picture)
        server = HttpServer.create(InetSocketAddress("127.0.0.1", address.port), 0)
        // A request whose path is not covered by this context gets the server's own 404, which is
        // what the failed-download test relies on.
        server.createContext(address.path) { exchange ->
            exchange.sendResponseHeaders(200, picture.size().toLong())
            exchange.responseBody.use { it.write(picture.toByteArray()) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun backgroundAfter(editor: SecondActivity, request: Intent, result: Intent): android.graphics.drawable.Drawable {
        // Robolectric matches this intent to a recorded startActivityForResult call and delivers
        // the result to onActivityResult with that call's request code.
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, result)
        val end = System.currentTimeMillis() + 10_000
        // The download finishes off the main looper, so the loop sleeps in real time and runs
        // posted main-thread work on each pass. If the dialog is still showing after 10 seconds,
        // the assert below fails.
        while (editor.loadingDialog.isShowing && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
        assertFalse(editor.loadingDialog.isShowing)
        return editor.findViewById<View>(R.id.bgframe)!!.background
    }

    @Test
    fun theChosenStoreImageBecomesTheBackground() {
        val editor = launchEditor()
        val frames = openFrames(editor)
        // The last frame in the list opens the store, as the next lines check.
        frames.findViewHolderForAdapterPosition(frames.adapter!!.itemCount - 1)!!.itemView.performClick()
        val request = shadowOf(editor).nextStartedActivityForResult
        assertEquals(CategoryActivity::class.java.name, request.intent.component!!.className)

        val store = Robolectric.buildActivity(CategoryActivity::class.java, request.intent).setup().get()
        val list = store.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ListView
        // Position 0 is the first store entry, which is why the result must carry address.
        shadowOf(list).performItemClick(0)
        assertEquals(Activity.RESULT_OK, shadowOf(store).resultCode)
        assertEquals(address.toString(), shadowOf(store).resultIntent.getStringExtra("bgurl"))

        val background = backgroundAfter(editor, request.intent, shadowOf(store).resultIntent) as BitmapDrawable
        assertEquals(30, background.bitmap.width)
        assertEquals(40, background.bitmap.height)
    }

    @Test
    fun aFailedDownloadKeepsTheBackgroundAndSaysSo() {
        val editor = launchEditor()
        val before = editor.findViewById<View>(R.id.bgframe)!!.background
        // The URL is resolved against address, so it keeps the same host and port and only the
        // path changes.
        val missing = URL(address, "/missing.png").toString()
        val request = Intent(editor, CategoryActivity::class.java)
        // The request is recorded with backgroundRequestCode so that backgroundAfter can match it.
        editor.startActivityForResult(request, editor.backgroundRequestCode)
        // assertSame requires the very same Drawable object, not just an equal one.
        assertSame(before, backgroundAfter(editor, request, Intent().putExtra("bgurl", missing)))
        assertEquals("Check your internet connection and try again.", ShadowToast.getTextOfLatestToast())
    }
}
