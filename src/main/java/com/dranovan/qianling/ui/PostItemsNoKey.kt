package com.dranovan.qianling.ui

// Default content type for the post list: none.
internal object PostItemsNoKey : (Any?) -> Any? {
	/**
	 * Returns null for every post, so all rows share one content type.
	 */
	override fun invoke(from: Any?): Any? = null
}
