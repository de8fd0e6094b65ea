package com.ixlelin.app

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Lancement d'exemple (hors des tests) : démarre l'appli sous Robolectric comme Android,
 * avec la route -Droute, poste chaque appel du fichier -Dappels (un message JSON par ligne)
 * et affiche chaque réponse, puis ce que montre chacun des huit widgets posés.
 */
@RunWith(RobolectricTestRunner::class)
class Lancement {
    @Test
    fun lancer() {
        // An empty -Droute is treated as absent, so the app starts with no widget route.
        val activite = Hote.lancer(System.getProperty("route")?.ifEmpty { null }).get()
        println("MainActivity démarrée, plugin IxleLin : ${activite.bridge.getPlugin("IxleLin") != null}")
        // Each class is paired with its layout. The id returned by poser is kept so the widget can
        // be read back at the end.
        val widgets = listOf(
            WidgetPetit::class.java to R.layout.widget_petit, WidgetMoyen::class.java to R.layout.widget_moyen,
            WidgetBande::class.java to R.layout.widget_bande, WidgetGrand::class.java to R.layout.widget_grand,
            WidgetJeune::class.java to R.layout.widget_jeune, WidgetLecture::class.java to R.layout.widget_lecture,
            WidgetVerset::class.java to R.layout.widget_verset, WidgetRaccourcis::class.java to R.layout.widget_raccourcis,
        ).map { (c, layout) -> c.simpleName to Hote.poser(c, layout) }
        val appels = System.getProperty("appels")?.ifEmpty { null }
        // Without -Dappels, or with an empty one, no call is posted. Blank lines in the file are
        // skipped.
        for (ligne in appels?.let { File(it).readLines() }.orEmpty().filter { it.isNotBlank() }) {
            println("→ $ligne")
            // Null here means no reply came within ten seconds.
            println("← ${Hote.poster(activite, ligne)}")
        }
        for ((nom, id) in widgets) println("$nom : ${Hote.montre(id).joinToString(" | ")}")
    }
}
