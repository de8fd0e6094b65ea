package com.ixlelin.app

import android.content.Context
import org.json.JSONException
import org.json.JSONObject

/** Données des widgets, reçues de la page par majWidget et gardées en JSON. */
object WidgetDonnees {

    private const val PREFS = "ixlelin_widget"
    private const val CLE = "donnees"

    /**
     * MODE_PRIVATE keeps the file readable by this app alone.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun enregistrer(ctx: Context, donnees: String) {
        // apply writes to disk in the background. A read in the same process right afterwards
        // already sees the new value.
        prefs(ctx).edit().putString(CLE, donnees).apply()
    }

    /** Le JSON gardé, ou null s'il manque ou n'est pas un objet. */
    fun brut(ctx: Context): JSONObject? {
        val texte = prefs(ctx).getString(CLE, null) ?: return null
        // Valid JSON that is not an object, such as "[1]", also gives null.
        return try { JSONObject(texte) } catch (_: JSONException) { null }
    }

    /** Les données lues : lieu, textes, jours et leurs prières (une clé absente prend le défaut). */
    fun lire(ctx: Context): Donnees? {
        val b = brut(ctx) ?: return null
        val jours = ArrayList<Jour>()
        val aj = b.optJSONArray("jours")
        for (i in 0 until (aj?.length() ?: 0)) {
            // Entries that are not objects are skipped, so one bad entry does not fail the whole
            // read.
            val j = aj!!.optJSONObject(i) ?: continue
            val prieres = ArrayList<Priere>()
            val ap = j.optJSONArray("prieres")
            for (k in 0 until (ap?.length() ?: 0)) {
                val p = ap!!.optJSONObject(k) ?: continue
                prieres.add(
                    Priere(
                        p.optString("cle"), p.optString("nom"), p.optLong("t", 0L), p.optString("heure"),
                        p.optString("mh"), p.optString("ih"), p.optLong("it", 0L), p.optLong("mt", 0L),
                        p.optString("io"),
                    )
                )
            }
            jours.add(Jour(j.optString("date"), prieres))
        }
        // A missing txt becomes an empty object, so lookups need no null check. The raw object is
        // kept for keys not read here.
        return Donnees(b.optString("lieu"), b.optJSONObject("txt") ?: JSONObject(), jours, b)
    }
}
