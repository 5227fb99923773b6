package com.dranovan.qianling.ui

// Default content type of the lazy settings list: always null.
object PluginSettingsItemContentTypeDefault : Function1<Any?, Void?> {
    /**
     * Null puts every settings row into one shared content type.
     */
    override operator fun invoke(item: Any?): Void? = null
}
