package com.dranovan.qianling.ui

/**
 * Gives the key for row i; i must be a valid index into items.
 */
private class AdminPostRowKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any { override fun invoke(i: Int) = key(items[i]) }
