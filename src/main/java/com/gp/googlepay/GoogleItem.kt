/*
 * Immutable value that pairs googleId with buyToken, compared by both fields.
 */
package com.gp.googlepay

data class GoogleItem(val googleId: String, val buyToken: String)
