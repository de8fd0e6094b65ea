package com.ixlelin.app

import java.util.Calendar
import org.json.JSONObject

object RappelDuJour {
    /** Rappel du jour tiré du bloc "rappel" du contenu courant, ou null s'il manque ou est vide. */
    fun duJour(brut: JSONObject?, maintenant: Long): Rappel? {
        val r = brut?.optJSONObject("rappel") ?: return null
        val liste = r.optJSONArray("l") ?: return null
        val idx = indice(maintenant, liste.length())
        if (idx < 0) return null
        val e = liste.optJSONObject(idx) ?: return null
        val ar = e.optString("ar")
        // Entries without Arabic text are skipped entirely rather than shown half-empty.
        if (ar.isEmpty()) return null
        return Rappel(
            r.optString("titre"), ar, e.optString("s"), e.optString("r"),
            r.optString("route", "rappel_jour")
        )
    }
    
    fun indice(maintenant: Long, n: Int): Int {
        // An empty or missing list yields -1, which duJour turns into null.
        if (n <= 0) return -1
        // Aligné sur le fuseau de l'utilisateur : le rappel change à minuit 00:00 local.
        val j = Calendar.getInstance().apply { timeInMillis = maintenant }
        // DAY_OF_YEAR starts at 1, so subtracting one makes day one pick entry zero; modulo cycles
        // through n entries.
        return (j.get(Calendar.DAY_OF_YEAR) - 1) % n
    }
}
