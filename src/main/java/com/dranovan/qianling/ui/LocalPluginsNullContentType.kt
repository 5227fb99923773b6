package com.dranovan.qianling.ui

// Default content type of the lazy plugin list: always null.
object LocalPluginsNullContentType : Function1<Any?, Void?> {
    /**
     * Null puts every row into one shared content type.
     */
    override operator fun invoke(item: Any?): Void? = null
}
