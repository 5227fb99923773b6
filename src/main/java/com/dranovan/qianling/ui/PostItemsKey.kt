package com.dranovan.qianling.ui

internal class PostItemsKey(
	private val key: (Any?) -> Any,
	private val items: List<Any?>,
) : (Int) -> Any {
	/**
	 * Turns a list index into the caller's key for that item; index must be a valid index into items.
	 */
	override fun invoke(index: Int): Any {
		return key.invoke(items[index])
	}
}
