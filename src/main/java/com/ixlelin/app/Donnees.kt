package com.ixlelin.app

import org.json.JSONObject

class Donnees(
    val lieu: String,
    val txt: JSONObject,
    val jours: List<Jour>,
    val brut: JSONObject = JSONObject(),
) {
    /** Texte sous la clé donnée, ou le défaut s'il est absent ou vide. */
    fun texte(cle: String, defaut: String): String =
        txt.optString(cle, defaut).ifEmpty { defaut }
}
