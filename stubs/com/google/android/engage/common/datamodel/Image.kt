// Stand-in for the Engage SDK's Image: a plain object holding what its builder was given.
package com.google.android.engage.common.datamodel

import android.net.Uri

data class Image(val imageUri: Uri?, val imageHeightInPixel: Int, val imageWidthInPixel: Int) {
    class Builder {
        private var imageUri: Uri? = null
        private var height = 0
        private var width = 0

        fun setImageUri(imageUri: Uri) = apply { this.imageUri = imageUri }
        fun setImageHeightInPixel(height: Int) = apply { this.height = height }
        fun setImageWidthInPixel(width: Int) = apply { this.width = width }
        fun build() = Image(imageUri, height, width)
    }
}
