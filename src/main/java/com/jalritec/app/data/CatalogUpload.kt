/*
 * Reads a picked image off the main thread and wraps it as a multipart part; the MIME type picks
 * both the file extension and the request body's media type.
 */
package com.jalritec.app.data

import android.content.ContentResolver
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Reads the chosen photo as the multipart part "photo". Accepts only JPEG, PNG and WebP up to
 * 4MB; returns null for another type, an empty file or one over the limit.
 */
suspend fun catalogUpload(resolver: ContentResolver, uri: Uri): MultipartBody.Part? = withContext(Dispatchers.IO) {
    val type = resolver.getType(uri) ?: return@withContext null
    val extension = when (type) {
        "image/jpeg" -> "jpg"
        "image/png" -> "png"
        "image/webp" -> "webp"
        else -> return@withContext null
    }
    val bytes = resolver.openInputStream(uri)?.use { input ->
        // One byte past 4MB, to detect files that are too large.
        val buffer = ByteArray(4 * 1024 * 1024 + 1)
        // Reads until the buffer fills or the stream ends, so read reaching buffer.size means the
        // file exceeded 4MB: a 5MB photo fills all 4194305 bytes.
        var read = 0
        while (read < buffer.size) {
            val count = input.read(buffer, read, buffer.size - read)
            if (count <= 0) break
            read += count
        }
        // Empty and oversized files both yield null; otherwise only the bytes actually read are
        // copied out.
        if (read == 0 || read == buffer.size) null else buffer.copyOf(read)
    } ?: return@withContext null
    MultipartBody.Part.createFormData("photo", "foto.$extension", bytes.toRequestBody(type.toMediaType()))
}
