/*
 * Pairs a login with its password, as the preference helpers store them.
 */
package com.zenterel.medilink

data class User(
        val login: String,
        val password: String
)
