package com.dranovan.qianling.ui

internal class PostItemsContentType(
	private val contentType: (Any?) -> Any?,
	private val items: List<Any?>,
) : (Int) -> Any? {
	/**
	 * Turns a list index into the content type of that item; index must be a valid index into items.
	 */
	override fun invoke(index: Int): Any? {
		return contentType.invoke(items[index])
	}
}
