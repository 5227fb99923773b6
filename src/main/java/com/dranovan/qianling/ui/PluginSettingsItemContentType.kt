/*
 * Maps a list index to a content type by applying contentType to items[index].
 */
package com.dranovan.qianling.ui

class PluginSettingsItemContentType(
    @JvmField val contentType: (Any?) -> Any?,
    @JvmField val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
