package com.ixlelin.app

/** Un rappel du jour : un texte arabe, son sens et sa référence, choisi selon le jour de l'année. */
data class Rappel(val titre: String, val ar: String, val sens: String, val ref: String, val route: String)
