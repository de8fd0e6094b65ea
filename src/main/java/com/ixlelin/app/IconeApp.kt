package com.ixlelin.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

/**
 * Bascule de l'icône du lanceur :
 *  - mode « Automatique » : `nuit` pendant la nuit (d'après les données du widget), sinon `choisie` ;
 *  - mode manuel : l'icône reste `choisie`.
 *
 * Les icônes sont des alias de composant `Icone_<nom>` : un seul est activé à la fois.
 */
object IconeApp {

    /** Vrai quand l'application est au premier plan : la bascule n'y est faite que si elle est forcée. */
    @Volatile var auPremierPlan = false

    private const val PREFS = "ixlelin_icone"
    private const val DEFAUT = "ivoire"
    private const val JOUR = 24L * 3600_000L

    val NOMS = listOf("ivoire", "vert", "or", "nuit", "sable", "bordeaux")

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Icône demandée pour le jour (réglage manuel). */
    fun choisie(ctx: Context): String =
        prefs(ctx).getString("choisie", DEFAUT)?.takeIf { it in NOMS } ?: DEFAUT

    fun auto(ctx: Context): Boolean = prefs(ctx).getBoolean("auto", false)

    fun regler(ctx: Context, nom: String?, auto: Boolean?) {
        val e = prefs(ctx).edit()
        // An unknown name is ignored and the previous choice stays in place.
        nom?.takeIf { it in NOMS }?.let { e.putString("choisie", it) }
        auto?.let { e.putBoolean("auto", it) }
        e.apply()
    }

    private fun composant(ctx: Context, nom: String) =
        ComponentName(ctx.packageName, "com.ixlelin.app.Icone_$nom")

    /** Nom de l'icône réellement active (état réel des composants). */
    fun active(ctx: Context): String {
        val pm = ctx.packageManager
        for (n in NOMS) {
            // A component whose state cannot be read is skipped rather than taken as off.
            val etat = try { pm.getComponentEnabledSetting(composant(ctx, n)) } catch (e: Exception) { continue }
            val on = when (etat) {
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
                // A component that has never been changed follows the manifest, and only the
                // default icon counts as on in that state.
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> n == DEFAUT   // état par défaut = ivoire
                else -> false
            }
            if (on) return n
        }
        return DEFAUT
    }

    /** État (isNuit, instantProchainChangement) à partir des données du widget. */
    fun etat(ctx: Context, maintenant: Long): Pair<Boolean, Long>? {
        val d = WidgetDonnees.lire(ctx) ?: return null

        // événements : Isha (→ nuit), Fajr (→ jour) et la « veille » éventuelle (→ nuit).
        //   nuit pour maintenant ⇔ le dernier événement ≤ maintenant passe à la nuit.
        val ev = ArrayList<Pair<Long, Boolean>>() // (te, nuit)
        val veille = d.brut.optLong("veille", 0L) // 0 si absent
        if (veille > 0) ev.add(veille to true)
        var fajrAujourdhui = 0L; var ishaAujourdhui = 0L
        for (j in d.jours) for (p in j.prieres) {
            if (p.t <= 0) continue
            // Fajr and Isha are stored as the day's last values of the loop, so with several days
            // it is the latest ones that feed the fallback.
            if (p.cle == "fajr") { ev.add(p.te to false); fajrAujourdhui = p.te } // fajr → jour
            if (p.cle == "isha") { ev.add(p.te to true); ishaAujourdhui = p.te } // isha → nuit
        }
        if (ev.isEmpty()) return null
        ev.sortBy { it.first }

        // When every known event is already past, the answer comes from a repeating daily cycle
        // instead of the widget data.
        val prochain = ev.firstOrNull { it.first > maintenant } ?: return fallback(maintenant, fajrAujourdhui, ishaAujourdhui)
        val passe = ev.lastOrNull { it.first <= maintenant }
        // If no event has passed yet, the state is the opposite of what the next event switches
        // to: before the first Fajr it is still night.
        val nuit = passe?.second ?: !prochain.second   // avant tout passé : inverse du prochain
        return nuit to prochain.first
    }

    /** Repli si aucun événement daté dans le futur : cycle quotidien à partir des derniers Isha/Fajr connus. */
    private fun fallback(maintenant: Long, fajr: Long, isha: Long): Pair<Boolean, Long>? {
        if (fajr <= 0 || isha <= 0) return null
        // Length of the night window, brought into 0 until JOUR even when Fajr comes before Isha;
        // with Isha at 20:00 and Fajr at 05:00 the next day this gives 9 h.
        val cycle = ((fajr - isha) % JOUR + JOUR) % JOUR   // durée de la période nocturne
        // Time since the last Isha, taken modulo one day so that it still works days later; the
        // sum with JOUR keeps the result positive when the current time is before Isha.
        val dansCycle = ((maintenant - isha) % JOUR + JOUR) % JOUR
        return if (dansCycle < cycle) true to (maintenant + (cycle - dansCycle))
        else false to (maintenant + (JOUR - dansCycle))
    }

    // --------- application ---------

    /** Icône souhaitée à cet instant, selon le mode et l'état nuit/jour. */
    fun voulue(ctx: Context, maintenant: Long): String {
        val c = choisie(ctx)
        if (!auto(ctx)) return c        // manuel : icône fixe = choisie
        val e = etat(ctx, maintenant) ?: return c
        return if (e.first) "nuit" else c   // auto : suit nuit/jour
    }

    /**
     * Bascule l'icône si les composants ne correspondent pas.
     * Au premier plan, rien n'est fait sauf si [forcer].
     */
    fun appliquer(ctx: Context, maintenant: Long = System.currentTimeMillis(),
                  forcer: Boolean = false): Boolean {
        // A switch while the app is in front is put off until a forced call.
        if (auPremierPlan && !forcer) return false
        val v = voulue(ctx, maintenant)
        // The alias already matches, so nothing is written and the result is false.
        if (active(ctx) == v) return false
        val pm = ctx.packageManager
        return try {
            // The target is enabled before the others are disabled, so there is never a moment
            // with no active launcher icon.
            pm.setComponentEnabledSetting(composant(ctx, v), PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP)
            for (n in NOMS) if (n != v)
                pm.setComponentEnabledSetting(composant(ctx, n), PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP)
            true
        } catch (e: Exception) { false }
    }

    // --------- alarme de la prochaine bascule ---------

    private fun intentBascule(ctx: Context): PendingIntent {
        val i = Intent(ctx, WidgetRecepteur::class.java).setAction("com.ixlelin.app.WIDGET_TIC")
        return PendingIntent.getBroadcast(ctx, 3, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** Programme (ou annule, hors mode automatique) la prochaine bascule. */
    fun programmer(ctx: Context, maintenant: Long) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pi = intentBascule(ctx)
        // Outside automatic mode, or with no widget data, the pending alarm is cancelled.
        val prochain = if (auto(ctx)) etat(ctx, maintenant)?.second else null
        if (prochain == null) { am.cancel(pi); return }
        // A short delay after the boundary makes the check at wake-up fall on the new side of it.
        val quand = prochain + 2000L   // léger décalage après la frontière
        try {
            // Alarme exacte si autorisée, sinon alarme simple.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms())
                am.set(AlarmManager.RTC, quand, pi)
            else
                am.setExact(AlarmManager.RTC, quand, pi)
        } catch (e: SecurityException) {
            am.set(AlarmManager.RTC, quand, pi)
        }
    }

    /** Bascule l'icône (si besoin) puis (re)programme la prochaine. Point d'entrée sûr. */
    fun verifier(ctx: Context, maintenant: Long = System.currentTimeMillis()) {
        // All errors are swallowed here, so a failed switch or alarm never reaches the caller.
        try { appliquer(ctx, maintenant); programmer(ctx, maintenant) } catch (e: Exception) {}
    }
}
