/*
 * Holds a media url with flags for video and file; file defaults to false.
 */
package com.dranovan.qianling.ui.components

data class MediaPart(val video: Boolean, val url: String, val file: Boolean = false)
