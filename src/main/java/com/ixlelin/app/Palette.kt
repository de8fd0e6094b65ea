package com.ixlelin.app

import android.graphics.Color

/**
 * Palette de couleurs de l'interface : les champs String sont des couleurs textuelles,
 * les champs `c…` leurs valeurs entières dérivées.
 */
class Palette(
    val nom: String,
    val fond1: String,
    val fond2: String,
    val bord: String,
    val rosace: String,
    val texte: String,
    val texte2: String,
    val accent: String,
    val boutonTexte: String,
    val pastille: String,
    val pastilleAccent: String,
    val pastilleAccentBord: String,
    val celluleDouce: String,
    val tuile: String,
    val tuileBord: String,
    val blocDate: String,
    val anneauPiste: String,
    val logo1: String,
    val logo2: String,
) {
    // Dérivés, calculés une fois à la construction. Only some fields get a pre-parsed integer, and
    // the others stay as text.
    val cTexte = Color.parseColor(texte)
    val cTexte2 = Color.parseColor(texte2)
    val cAccent = Color.parseColor(accent)
    val cBoutonTexte = Color.parseColor(boutonTexte)
    val cAnneauPiste = Color.parseColor(anneauPiste)
}
