/*
 * Bundles six text fields of one invocation; instances compare equal when every field matches.
 */
package com.ixlelin.app

data class Invocation(val titre: String, val sous: String, val ar: String, val ref: String, val sens: String, val route: String)
