/*
 * Couples a file on disk with its MIME type string.
 */
package com.melneza.velvet

import java.io.File

data class MediaFile(val file: File, val mime: String)
