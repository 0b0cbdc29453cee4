/*
 * Body that registers a device token; platform is "android" unless another value is passed.
 */
package com.prirevo.app.data

data class DeviceRequest(val token: String, val platform: String = "android")
