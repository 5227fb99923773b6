package com.dranovan.qianling.ui

/**
 * Content-type function that gives every row the same null type.
 */
private object AdminDbUserRowNullType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
