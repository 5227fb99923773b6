package com.dranovan.qianling.ui

// Content type for the admin user list; always yields null.
object AdminUserRowNullType : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so every item gets null.
     */
    override fun invoke(it: Any?): Nothing? = null
}
