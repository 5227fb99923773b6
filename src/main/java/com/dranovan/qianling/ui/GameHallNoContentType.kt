package com.dranovan.qianling.ui

/** items() 的默认 contentType：一律为 null。 */
fun gameHallNoContentType(item: Any?): Any? = null
