package com.dranovan.qianling.data

/** 带状态码的 API 异常。 */
class ApiException(val status: Int, message: String) : Exception(message)
