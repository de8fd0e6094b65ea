package com.ixlelin.app

/**
 * Nuit : instants maghrib, tiers et fajr (ms) et les heures affichées.
 */
data class Nuit(val maghrib: Long, val tiers: Long, val fajr: Long, val heure: String, val fajrHeure: String)
