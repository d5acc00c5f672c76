package me.raltatia.dojo2core.platform.shell

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Parcelable

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.raltatia.dojo2core.kernel.log.DojoLogger

/**
 * Shared by every skip warning in this file.
 */
private const val TAG = "ShareIntake"

/** Maximum bytes accepted per shared image — 25 MB; larger shares are skipped, not truncated. */
public const val DEFAULT_MAX_SHARED_IMAGE_BYTES: Long = 25L * 1024L * 1024L

/**
 * Whether a shared image of [byteLength] bytes exceeds the intake ceiling [maxBytes]
 * (strictly greater than, not >=).
 */
public fun isOversizedShare(byteLength: Long, maxBytes: Long = DEFAULT_MAX_SHARED_IMAGE_BYTES): Boolean =
    byteLength > maxBytes

/**
 * The image `Uri`s an incoming [intent] shares, in intent order.
 *
 * Reads `EXTRA_STREAM` (single) and the `EXTRA_STREAM` list (multiple) only for the two `ACTION_SEND`
 * variants — any other action returns [emptyList]. MIME filtering is the [isImageShareIntent]
 * caller's job.
 */
public fun extractImageUris(intent: Intent): List<Uri> =
    when (intent.action) {
        Intent.ACTION_SEND -> {
            // A missing or non-Uri extra gives an empty list rather than a list holding null.
            val uri = intent.parcelableExtraCompat(Intent.EXTRA_STREAM, Uri::class.java)
            listOfNotNull(uri)
        }
        Intent.ACTION_SEND_MULTIPLE -> {
            // An absent list extra yields an empty list.
            val uris = intent.parcelableArrayListExtraCompat(Intent.EXTRA_STREAM, Uri::class.java)
            uris.orEmpty()
        }
        else -> {
            // Extras are not read for any other action.
            emptyList()
        }
    }

/**
 * Decodes the images behind [uris] into bitmaps via the [context]'s content resolver.
 *
 * Runs on [Dispatchers.IO]. Each URI decodes independently and any failure — a missing read
 * permission, a payload [BitmapFactory] cannot decode, an I/O error, an oversized share — is
 * WARN-logged and skipped, so a partial batch still returns the images that did decode.
 *
 * @param context source of the content resolver.
 * @param uris image `content://` URIs, typically from [extractImageUris].
 * @param logger WARN sink for skipped URIs.
 * @param maxBytes per-image byte ceiling.
 * @return the successfully decoded bitmaps, in input order.
 */
public suspend fun importSharedImages(
    context: Context,
    uris: List<Uri>,
    logger: DojoLogger = DojoLogger.default,
    maxBytes: Long = DEFAULT_MAX_SHARED_IMAGE_BYTES,
): List<Bitmap> = withContext(Dispatchers.IO) { uris.mapNotNull { decodeSharedImage(context, it, logger, maxBytes) } }

/**
 * Decodes one shared-image URI to a [Bitmap], or null on failure; every null result is
 * WARN-logged. The byte ceiling is enforced via the descriptor's DECLARED length before decoding.
 */
@Suppress("TooGenericExceptionCaught") // a corrupt/unreadable share must degrade to a WARN skip
private fun decodeSharedImage(
    context: Context,
    uri: Uri,
    logger: DojoLogger,
    maxBytes: Long,
): Bitmap? {
    // Declared length from the descriptor (no full read). Any failure or a missing descriptor
    // counts as an undeclared length (-1), which proceeds to the decode.
    val declaredLength =
        runCatching { context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L }.getOrDefault(
            -1L,
        )
    // An undeclared length of -1 is never oversized. With the default ceiling of 26,214,400 bytes
    // (25 × 1024 × 1024), a declared 26,214,400 passes and 26,214,401 is skipped.
    if (isOversizedShare(declaredLength, maxBytes)) {
        logger.warn(TAG, "Skipped oversized shared image (${declaredLength}B): $uri")
        return null
    }
    val bitmap =
        try {
            // A null stream from the resolver or an undecodable payload both leave bitmap null;
            // FileNotFoundException is an IOException and lands in the second catch.
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        } catch (_: SecurityException) {
            logger.warn(TAG, "Skipped shared image URI (no read permission): $uri")
            // The early returns skip the generic warning below, so each failure is logged once.
            return null
        } catch (_: IOException) {
            logger.warn(TAG, "Skipped shared image URI (I/O error): $uri")
            return null
        }
    // Covers both a resolver that returned no stream and data BitmapFactory could not decode.
    if (bitmap == null) logger.warn(TAG, "Skipped unresolvable/undecodable shared image URI: $uri")
    return bitmap
}

// API 33 deprecates the untyped extras getters in favour of the Class overloads; branch on
// SDK_INT so the extra is read on every supported version.

@Suppress("DEPRECATION")
public fun <T : Parcelable> Intent.parcelableExtraCompat(
    key: String,
    clazz: Class<T>,
): T? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getParcelableExtra(key, clazz) else getParcelableExtra(key)

/**
 * Same SDK_INT split as the single-extra reader, and null when the extra is absent.
 */
@Suppress("DEPRECATION")
public fun <T : Parcelable> Intent.parcelableArrayListExtraCompat(
    key: String,
    clazz: Class<T>,
): ArrayList<T>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getParcelableArrayListExtra(key, clazz) else getParcelableArrayListExtra(key)
