package com.dranovan.qianling.ui

// Default content type for the post list: none.
internal object PostItemsNoContentType : (Any?) -> Any? {
	/**
	 * Returns null for every post, so all rows share one content type.
	 */
	override fun invoke(item: Any?): Any? = null
}
