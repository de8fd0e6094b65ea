/*
 * Pairs a Priere with a jour and an index; equality compares all three fields.
 */
package com.ixlelin.app

data class Prochaine(val jour: Int, val index: Int, val priere: Priere)
