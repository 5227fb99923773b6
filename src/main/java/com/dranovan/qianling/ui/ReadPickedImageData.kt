/*
 * Forwards a picked image Uri to readImageDataUrl and returns its nullable string.
 */
package com.dranovan.qianling.ui

import android.content.Context
import android.net.Uri

fun readPickedImageData(ctx: Context, uri: Uri): String? = readImageDataUrl(ctx, uri)
