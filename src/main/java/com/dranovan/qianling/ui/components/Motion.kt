/*
 * Holds a duration in ms and from/to pairs for scale, rot and dy.
 */
package com.dranovan.qianling.ui.components

internal data class Motion(
    val ms: Int,
    val scaleFrom: Float,
    val scaleTo: Float,
    val rotFrom: Float,
    val rotTo: Float,
    val dyFrom: Float,
    val dyTo: Float,
)
