package com.dranovan.qianling.ui

/**
 * items 块默认的选择器：对任何项都给 null。
 */
object ItemsKeyDefault : (Any?) -> Any? {
    /**
     * Every item gets the same null key, so keys never tell items apart.
     */
    override fun invoke(item: Any?): Any? = null
}
