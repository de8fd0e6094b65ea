package com.ixlelin.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.util.SizeF

/** Rafraîchissement des widgets posés et ouverture de l'appli depuis un widget. */
object WidgetMaj {

    /**
     * Used only to know whether any widget is placed. A widget class missing from this list does
     * not keep the minute alarm alive.
     */
    private val WIDGETS = listOf(
        WidgetPetit::class.java, WidgetMoyen::class.java, WidgetBande::class.java, WidgetGrand::class.java,
        WidgetJeune::class.java, WidgetLecture::class.java, WidgetVerset::class.java, WidgetRaccourcis::class.java,
    )

    /** Ouvre MainActivity à la route donnée ; un PendingIntent par route. */
    fun ouvrirApp(ctx: Context, route: String): PendingIntent {
        // With FLAG_UPDATE_CURRENT, a later call with the same request code replaces the extra.
        // Two routes with equal hashCode therefore share one PendingIntent.
        val i = Intent(ctx, MainActivity::class.java)
            .putExtra("ixlelin_route", route)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Extras do not make PendingIntents distinct, so the request code carries the route.
        return PendingIntent.getActivity(ctx, route.hashCode(), i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** Tous les widgets posés, à partir des données gardées, à l'heure courante. */
    fun toutMettreAJour(ctx: Context) {
        val am = AppWidgetManager.getInstance(ctx) ?: return
        // This is null when nothing is stored yet. Every view builder receives it as is.
        val d = WidgetDonnees.lire(ctx)
        // One instant serves all widgets, so they agree on the time shown.
        val maintenant = System.currentTimeMillis()
        for (id in Nouveaux.idsWidgets(am, ctx, WidgetPetit::class.java)) {
            // Views are passed as lambdas, so choisir decides which of them get built.
            am.updateAppWidget(id, Horaires.choisir(am, id, listOf(
                SizeF(110f, 40f) to { Horaires.vuePetit(ctx, d, maintenant, false) },
                SizeF(110f, 110f) to { Horaires.vuePetit(ctx, d, maintenant, true) },
            )))
        }
        for (id in Nouveaux.idsWidgets(am, ctx, WidgetMoyen::class.java)) {
            am.updateAppWidget(id, Horaires.choisir(am, id, listOf(
                SizeF(250f, 80f) to { Horaires.vueMoyen(ctx, d, maintenant, true) },
                SizeF(250f, 140f) to { Horaires.vueMoyen(ctx, d, maintenant, false) },
            )))
        }
        for (id in Nouveaux.idsWidgets(am, ctx, WidgetBande::class.java)) {
            am.updateAppWidget(id, Horaires.vueBandeTaille(ctx, am, id, d, maintenant))
        }
        val grands = Nouveaux.idsWidgets(am, ctx, WidgetGrand::class.java)
        if (grands.isNotEmpty()) {
            // Computed once for all large widgets, and only when at least one is placed.
            val tiersTitre = Horaires.txt3(d, "tiers", ctx.getString(R.string.widget_tiers_nom))
            val nuit = d?.let { Calcul.nuit(it, maintenant) }
            for (id in grands) {
                am.updateAppWidget(id, Horaires.choisir(am, id, listOf(
                    SizeF(250f, 250f) to { Horaires.vueGrand(ctx, d, maintenant, tiersTitre, nuit) },
                )))
            }
        }
        Nouveaux.toutMettreAJour(ctx, am, d, maintenant)
        // Scheduled after every update. If no widget of any kind is placed, the minute alarm is
        // cancelled.
        programmer(ctx, maintenant, WIDGETS.any { Nouveaux.idsWidgets(am, ctx, it).isNotEmpty() })
    }

    // Les rebours s'affichent en HH:MM : tant qu'un widget est posé, le prochain
    // rafraîchissement tombe à la minute suivante.
    private fun programmer(ctx: Context, maintenant: Long, poses: Boolean) {
        val alarmes = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val i = Intent(ctx, WidgetRecepteur::class.java).setAction("com.ixlelin.app.WIDGET_TIC")
        // Request code 4 keeps this alarm apart from IconeApp's (3).
        val pi = PendingIntent.getBroadcast(ctx, 4, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Next whole minute: at maintenant = 125 000 ms the alarm is set for 180 000 ms. RTC does
        // not wake the device; the tick fires once it is awake.
        if (poses) alarmes.set(AlarmManager.RTC, (maintenant / 60_000 + 1) * 60_000, pi) else alarmes.cancel(pi)
    }
}
