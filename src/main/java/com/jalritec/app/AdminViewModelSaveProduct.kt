/*
 * Saves a product with create or update, then uploads its photo as a separate request and
 * refreshes page 1 of the products section. A cropped PNG wins over the picked Uri. A picked file
 * that catalogUpload turns into null stops the save before any request is made.
 */
package com.jalritec.app

import android.app.Application
import android.net.Uri

import com.jalritec.app.data.AdminProduct
import com.jalritec.app.data.AdminProductForm
import com.jalritec.app.data.catalogUpload

import java.util.concurrent.CancellationException

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun AdminViewModel.saveProduct(cropped: ByteArray?, picture: Uri?, existing: AdminProduct?, form: AdminProductForm, completed: () -> Unit) {
    val photo = cropped?.let {
        MultipartBody.Part.createFormData("photo", "producto.png", it.toRequestBody("image/png".toMediaTypeOrNull()))
    } ?: picture?.let { catalogUpload(getApplication<Application>().contentResolver, it) }
    if (picture != null && photo == null) {
        notice = "Selecciona una foto JPG, PNG o WebP de hasta 4 MB."
        return
    }
    // With existing set, the product is updated under its id; otherwise it is created. Either
    // result supplies the id used for the photo upload.
    val product = existing?.let { api.update(auth(), it.id, form) } ?: api.create(auth(), form)
    completed()
    if (photo == null) {
        fetch(AdminSection.Products, 1)
        notice = "Producto guardado."; return
    }
    try {
        api.image(auth(), product.id, photo)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        notice = "El producto se guardó. Vuelve a editarlo para subir la foto."
        fetch(AdminSection.Products, 1)
        return
    }
    fetch(AdminSection.Products, 1); notice = "Producto guardado."
}
