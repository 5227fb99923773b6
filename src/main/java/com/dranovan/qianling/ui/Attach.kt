/*
 * Holds an attachment's name and URL, and flags whether it is an image.
 */
package com.dranovan.qianling.ui

data class Attach(val name: String, val url: String, val isImage: Boolean)
