package com.ixlelin.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil

object Calcul {

    /** Première prière prévue après « maintenant » (le lever ne compte pas). */
    fun prochaine(d: Donnees, maintenant: Long): Prochaine? {
        for ((ji, j) in d.jours.withIndex()) {
            for ((pi, p) in j.prieres.withIndex()) {
                // Skips sunrise, slots with no time (t ≤ 0), and any prayer whose te is not
                // strictly after now; days and prayers are scanned in list order.
                if (p.cle != "sunrise" && p.t > 0 && p.te > maintenant) {
                    return Prochaine(ji, pi, p)
                }
            }
        }
        // Null when no later prayer is left in the loaded days.
        return null
    }

    /** « dans 2 h 05 » / « dans 5 min » (gabarit {d}). */
    fun dans(d: Donnees, p: Priere, maintenant: Long): String {
        // Rounds up to whole minutes with a floor of 1: 61 s left gives "dans 2 min", 0 s gives 1
        // min.
        val min = ceil((p.te - maintenant) / 60000.0).toLong().coerceAtLeast(1)
        if (min < 60) {
            return d.texte("dans", "dans {d}").replace("{d}", "$min ${d.texte("min", "min")}")
        }
        val h = min / 60
        // Minutes are padded to two digits: 125 min gives "2 h 05".
        val m = (min % 60).toString().padStart(2, '0')
        return d.texte("dans", "dans {d}")
            .replace("{d}", "$h ${d.texte("h", "h")} $m")
    }

    /** Libellé d'une prière : le lever prend le texte « lever » s'il existe. */
    fun nomCourt(d: Donnees, p: Priere): String =
        if (p.cle == "sunrise") d.texte("lever", p.nom) else p.nom

    /**
     * La première nuit, dans l'ordre des jours, qui n'est pas finie : le maghrib d'un jour et le fajr
     * du lendemain ; son dernier tiers commence aux deux tiers. Null si les données n'en ont pas.
     */
    fun nuit(d: Donnees, maintenant: Long): Nuit? {
        for (i in 0 until d.jours.size - 1) {
            val m = d.jours[i].prieres.firstOrNull { it.cle == "maghrib" && it.t > 0 } ?: continue
            val f = d.jours[i + 1].prieres.firstOrNull { it.cle == "fajr" && it.t > 0 } ?: continue
            if (f.te <= maintenant) continue
            val tiers = m.te + (f.te - m.te) * 2 / 3
            return Nuit(m.te, tiers, f.te, SimpleDateFormat("HH:mm", Locale.US).format(Date(tiers)), f.ha)
        }
        return null
    }
}
