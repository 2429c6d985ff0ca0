package com.selroza.player.data

/** 音乐服务调用失败；message 直接展示给用户，code 为 HTTP 状态码（网络不通时为 0）。 */
class ApiException(message: String, val code: Int = 0) : Exception(message)
