package com.dranovan.qianling.ui

internal class PostItemsContentType(
	private val contentType: (Any?) -> Any?,
	private val items: List<Any?>,
) : (Int) -> Any? {
	/**
	 * Turns a list index into the content type of that item; p1 must be a valid index into items.
	 */
	override fun invoke(p1: Int): Any? {
		return contentType.invoke(items[p1])
	}
}
