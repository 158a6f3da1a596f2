/*
 * Holds one app's package name, display label and frozen state.
 */
package com.garrolix.IceBox

data class AppItem(
    val packageName: String,
    val label: String,
    val isFrozen: Boolean
)
