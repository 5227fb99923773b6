package com.dranovan.qianling.ui

/**
 * Gives the content type for row i; an out-of-range index throws.
 */
private class AdminDbUserRowType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(i: Int) = contentType(items[i]) }
