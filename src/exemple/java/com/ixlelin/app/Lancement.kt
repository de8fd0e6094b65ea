package com.ixlelin.app

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Lancement d'exemple (hors des tests) : démarre l'appli sous Robolectric comme Android,
 * avec la route -Droute, poste chaque appel du fichier -Dappels (un message JSON par ligne)
 * et affiche chaque réponse.
 */
@RunWith(RobolectricTestRunner::class)
class Lancement {
    @Test
    fun lancer() {
        val activite = Hote.lancer(System.getProperty("route")?.ifEmpty { null }).get()
        println("MainActivity démarrée, plugin IxleLin : ${activite.bridge.getPlugin("IxleLin") != null}")
        val appels = System.getProperty("appels")?.ifEmpty { null } ?: return
        for (ligne in File(appels).readLines().filter { it.isNotBlank() }) {
            println("→ $ligne")
            println("← ${Hote.poster(activite, ligne)}")
        }
    }
}
