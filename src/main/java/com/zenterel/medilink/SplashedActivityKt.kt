/*
 * Request code that SplashedActivity uses to match BAuthActivity results.
 */
@file:JvmName("SplashedActivityKt")

package com.zenterel.medilink

internal const val ACTIVITY_AUTH: Int = 500
