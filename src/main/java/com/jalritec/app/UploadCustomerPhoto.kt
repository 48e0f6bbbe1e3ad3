/*
 * Uploads a customer photo, prepared with the application context, using the given session's token
 * as a Bearer header.
 */
package com.jalritec.app

import android.app.Application
import com.jalritec.app.data.CustomerPhotoResult
import com.jalritec.app.data.Session
import com.jalritec.app.data.googleProfilePhotoUpload

internal suspend fun TlenViewModel.uploadCustomerPhoto(
    photo: String,
    signed: Session,
): CustomerPhotoResult = api.customerPhoto(
    auth = "Bearer ${signed.token}",
    photo = googleProfilePhotoUpload(getApplication<Application>(), photo),
)
