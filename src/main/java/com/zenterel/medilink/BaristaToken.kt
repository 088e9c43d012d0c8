/*
 * Bundles the four token values that the preference helpers read and write together.
 */
package com.zenterel.medilink

data class BaristaToken(
        val accessToken: String,
        val refleshToken: String,
        val accessTokenDate: Long,
        val refleshTokenDate: Long
)
