/*
 * Integer crop rectangle for a photo: top-left corner plus width and height.
 */
package com.jalritec.app

data class PhotoCrop(val left: Int, val top: Int, val width: Int, val height: Int)
