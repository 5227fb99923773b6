package com.dranovan.qianling.ui

internal class PostItemsKey(
	private val key: (Any?) -> Any,
	private val items: List<Any?>,
) : (Int) -> Any {
	/**
	 * Turns a list index into the caller's key for that item; p1 must be a valid index into items.
	 */
	override fun invoke(p1: Int): Any {
		return key.invoke(items[p1])
	}
}
