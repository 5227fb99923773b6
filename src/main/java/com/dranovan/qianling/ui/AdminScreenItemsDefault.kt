package com.dranovan.qianling.ui

import kotlin.jvm.internal.Lambda

// Default per-item lambda for the admin list's items() call; always yields null.
object AdminScreenItemsDefault : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    /**
     * The argument is ignored, so every item gets null.
     */
    override fun invoke(it: Any?): Nothing? = null
}
