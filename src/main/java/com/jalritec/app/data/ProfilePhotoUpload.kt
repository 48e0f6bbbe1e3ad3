/*
 * Profile photos as multipart parts: a picked image (same rules as catalogUpload) or the Google
 * account's avatar, downloaded from its URL.
 */
package com.jalritec.app.data

import android.app.Application
import android.content.ContentResolver
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Throws IllegalArgumentException when the picked file is not a JPEG, PNG or WebP of up to 4MB. */
suspend fun profilePhotoUpload(resolver: ContentResolver, uri: Uri): MultipartBody.Part =
    requireNotNull(catalogUpload(resolver, uri)) { "Elige una foto JPEG, PNG o WebP de hasta 4MB." }

/** Downloads the avatar at url and wraps it as the "photo" part; throws when the download fails. */
@Suppress("UNUSED_PARAMETER")
suspend fun googleProfilePhotoUpload(app: Application, url: String): MultipartBody.Part = withContext(Dispatchers.IO) {
    OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
        check(response.isSuccessful) { "No se pudo descargar la foto de Google." }
        val body = requireNotNull(response.body)
        val type = body.contentType()?.toString() ?: "image/jpeg"
        MultipartBody.Part.createFormData("photo", "foto.jpg", body.bytes().toRequestBody(type.toMediaType()))
    }
}
