/*
 * Tests the share-intake helpers and the intent router under Robolectric. A local content
 * provider, registered for the authority the test URIs use, serves PNGs written to the cache
 * directory. This lets the import functions read real bytes through a content resolver. The first
 * test covers pulling URIs out of single and multiple send intents, decoding them with broken or
 * too-large ones dropped, and the size limit. The second covers routing by action, the image-share
 * case and the fallback to the default.
 */
package me.raltatia.dojo2core.platform.shell

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.os.ParcelFileDescriptor
import org.robolectric.Robolectric
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ShellTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    init {
        // Registering in init runs for every test instance, so the content URIs built by png
        // resolve through Files.
        Robolectric.setupContentProvider(Files::class.java, "shared.files")
    }

    /** Serves the app's cache files as content URIs, as a sharing app's provider would. */
    class Files : ContentProvider() {
        override fun onCreate() = true
        /**
         * Opens the cache file named by the URI's last segment as read-only; a name with no file
         * behind it makes open throw, so the missing URI cannot be read.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * Query, insert, delete and update are stubs that return null or zero.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri) = "image/png"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun png(name: String): Uri {
        val file = File(context.cacheDir, name)
        // Writes a 4 by 3 ARGB bitmap as a PNG. The file passes the default size limit, since the
        // first import accepts it, but it is larger than ten bytes.
        file.outputStream().use { Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.parse("content://shared.files/$name")
    }

    @Test
    fun `shared images are read from send intents, decoded, and oversized or broken ones skipped`(): Unit = runBlocking {
        val one = png("one.png")
        val two = png("two.png")
        val single = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, one)
        val multiple = Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(one, two))
        assertEquals(listOf(one), extractImageUris(single))
        assertEquals(listOf(one, two), extractImageUris(multiple))
        // A VIEW intent carries a stream extra but yields no URIs, so extraction depends on the
        // action and not only on the extra.
        assertEquals(emptyList<Uri>(), extractImageUris(Intent(Intent.ACTION_VIEW).putExtra(Intent.EXTRA_STREAM, one)))

        val missing = Uri.parse("content://shared.files/missing.png")
        // The missing URI sits between two readable ones; the import drops it and still returns
        // the other two, so one failure does not stop the list.
        assertEquals(2, importSharedImages(context, listOf(one, missing, two)).size)
        // With maxBytes set to 10, the same valid PNG is rejected.
        assertEquals(0, importSharedImages(context, listOf(one), maxBytes = 10).size)
        // The limit is inclusive: exactly 25 MiB is allowed, and one byte more is oversized.
        assertEquals(false, isOversizedShare(25L * 1024 * 1024))
        assertEquals(true, isOversizedShare(25L * 1024 * 1024 + 1))
    }

    @Test
    fun `intents route by action, image shares to the share destination, the rest to the default`() {
        // The router maps the "open.settings" action to settings, falls back to daily, and sends
        // intents that the predicate accepts to share.
        val router = IntentRouter(mapOf("open.settings" to "settings"), "daily", "share", ::isImageShareIntent)
        assertEquals("settings", router.route(Intent("open.settings")))
        assertEquals("share", router.route(Intent(Intent.ACTION_SEND).setType("image/jpeg")))
        assertEquals("daily", router.route(Intent(Intent.ACTION_SEND).setType("text/plain")))
        assertEquals("daily", router.route(null))
        // Built without a predicate, the router sends an image send intent to the default.
        assertEquals("daily", IntentRouter(emptyMap(), "daily").route(Intent(Intent.ACTION_SEND).setType("image/png")))
    }
}
