/*
 * Builds the RemoteViews for four home-screen widgets (fasting times, last reading, verse of the
 * day and shortcuts) from the app data and the current time, then pushes them to every placed
 * instance. Each view builder picks a layout by size and applies the palette Theme.pour returns
 * for that time. It then shows either the body or, when data is missing, the empty message. Small
 * helpers (joursJeune, prochainJeune, duree, ilYa, versetDuJour) parse the JSON and format values,
 * so the view code only assigns texts and visibilities. toutMettreAJour is the entry point: it
 * hands Horaires.choisir size/builder pairs for each widget id, and it reads the raw content once,
 * only when a verse or shortcut widget is placed.
 */
package com.ixlelin.app

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews
import org.json.JSONObject

/**
 * Les vues des widgets jeûne, lecture, verset du jour et raccourcis — fonctions
 * (données, heure) → RemoteViews —, puis leur rafraîchissement d'ensemble.
 */
object Nouveaux {

    /** Une journée de jeûne, prête à afficher. */
    data class JourJeune(
        val date: String,   // clé, comparée à la date du jour
        val jour: String,
        val fajr: Long,     // ms
        val fajrH: String,
        val maghrib: Long,  // ms
        val maghribH: String,
    )

    /**
     * Les jours de jeûne valides, à partir d'aujourd'hui, dans l'ordre des données.
     */
    fun joursJeune(brut: JSONObject?, maintenant: Long): List<JourJeune> {
        /**
         * A missing "jeune" array or a null root yields an empty list, which vueJeune treats as
         * having no data.
         */
        val a = brut?.optJSONArray("jeune") ?: return emptyList()
        val auj = Horaires.dateJour(maintenant)
        val res = ArrayList<JourJeune>()
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            val f = o.optLong("f", 0L)
            val m = o.optLong("m", 0L)
            // Entries with no fajr time, or with a maghrib not after fajr, are dropped, so every
            // kept day has a positive fasting length for duree.
            if (f <= 0L || m <= f) continue
            val d = o.optString("d")
            // Today itself is kept, since only strictly smaller keys are skipped; a missing "d"
            // reads as the empty string, which sorts before any non-empty date and is dropped.
            if (d < auj) continue                 // jour passé (comparaison lexicale des dates)
            res.add(
                JourJeune(
                    date = d,
                    jour = o.optString("j"),
                    fajr = f,
                    fajrH = o.optString("fh"),
                    maghrib = m,
                    maghribH = o.optString("mh"),
                )
            )
        }
        return res
    }

    /** Durée d'un jeûne en « 14 h 42 » (h par i18n). */
    fun duree(d: Donnees?, ms: Long): String {
        // Rounds to whole minutes before splitting, e.g. 52,920,000 ms is 882 min, giving 14 h 42;
        // the minutes are padded so 9 shows as 09.
        val min = Math.round(ms / 60000.0)
        // The unit comes from the i18n "h" key when data is present, otherwise the literal h.
        val h = d?.texte("h", "h") ?: "h"
        return "${min / 60} $h ${(min % 60).toString().padStart(2, '0')}"
    }

    /** L'événement suivant (fajr, puis maghrib) parmi les jours à venir, ou null. */
    fun prochainJeune(l: List<JourJeune>, maintenant: Long): Pair<String, Long>? {
        // Days are walked in data order and fajr is checked before maghrib of the same day.
        // Between fajr and maghrib of the first day the result is that maghrib, and after it the
        // next day's fajr. Returns null once all listed times are past.
        for (j in l) {
            if (j.fajr > maintenant) return "fajr" to j.fajr
            if (j.maghrib > maintenant) return "maghrib" to j.maghrib
        }
        return null
    }

    /** Widget Ramadan — [petit] : les 2 prochains jours, sinon les 4. */
    fun vueJeune(ctx: Context, d: Donnees?, maintenant: Long, petit: Boolean): RemoteViews {
        val pal = Theme.pour(ctx, maintenant)
        val v = Theme.vues(ctx, if (petit) R.layout.widget_jeune_petit else R.layout.widget_jeune, pal)
        v.setOnClickPendingIntent(R.id.widget_racine, WidgetMaj.ouvrirApp(ctx, "accueil"))

        // A null d?.brut also gives an empty list, so null data and an empty schedule share the
        // fallback branch.
        val jours = joursJeune(d?.brut, maintenant)
        if (d == null || jours.isEmpty()) {
            v.setViewVisibility(R.id.w_corps, View.GONE)
            v.setViewVisibility(R.id.w_vide, View.VISIBLE)
            v.setTextViewText(R.id.w_vide, Horaires.ouvrez(ctx, d))
            return v
        }
        v.setViewVisibility(R.id.w_corps, View.VISIBLE)
        v.setViewVisibility(R.id.w_vide, View.GONE)

        val tFajr = Horaires.txt3(d, "fajr", "Fajr")
        val tMag = Horaires.txt3(d, "maghrib", "Maghrib")

        // Le prochain événement du jeûne : fajr, puis maghrib.
        val prochain = prochainJeune(jours, maintenant)
        if (prochain != null) {
            val titre = if (prochain.first == "fajr") tFajr else tMag
            v.setTextViewText(R.id.w_dans_t, Horaires.dansTitre(ctx, d, titre))
            // The countdown is the gap from now to the chosen event, which is positive because
            // prochainJeune only returns later times.
            v.setTextViewText(R.id.w_dans, Horaires.rebours(prochain.second - maintenant))
        } else {
            v.setTextViewText(R.id.w_dans_t, "")
            v.setTextViewText(R.id.w_dans, "")
        }

        // La date hégirienne du jour : en trois champs sur le grand, en une ligne sur le petit.
        val auj = Horaires.dateJour(maintenant)
        val hj = Horaires.hijri(d, auj)
        v.setTextViewText(R.id.j_t_fajr, tFajr)
        v.setTextViewText(R.id.j_t_maghrib, tMag)

        // The number of rows to fill; the id tables below hold four entries, so n stays within
        // their size.
        val n = if (petit) 2 else 4
        if (petit) {
            v.setTextViewText(R.id.w_hij, hj?.optString("txt") ?: "")
            v.setViewVisibility(R.id.w_hij, if (hj != null) View.VISIBLE else View.GONE)
        } else {
            v.setTextViewText(R.id.w_lieu, Horaires.lieu(ctx, d))
            if (hj != null) {
                v.setTextViewText(R.id.j_hj, hj.optString("j"))
                v.setTextViewText(R.id.j_hm, hj.optString("m"))
                v.setTextViewText(R.id.j_ha, hj.optString("a"))
            } else { v.setTextViewText(R.id.j_hj, ""); v.setTextViewText(R.id.j_hm, ""); v.setTextViewText(R.id.j_ha, "") }
            // Lever du jour ; à défaut, celui du premier jour connu.
            val jH = d.jours.firstOrNull { it.date == auj } ?: d.jours.firstOrNull()
            val lv = Horaires.lever(jH)
            v.setViewVisibility(R.id.w_p_lever, if (lv != null) View.VISIBLE else View.GONE)
            if (lv != null) v.setTextViewText(R.id.w_lever, lv.ha)
            v.setTextViewText(R.id.j_t_jour, "")
            v.setTextViewText(R.id.j_t_duree, Horaires.txt3(d, "duree", ctx.getString(R.string.w_duree)))
        }

        for (i in 0 until n) {
            val j = jours.getOrNull(i)
            // Rows beyond the available days are hidden, e.g. a single remaining day on the large
            // widget shows one row.
            if (j == null) { v.setViewVisibility(J_L[i], View.GONE); continue }
            v.setViewVisibility(J_L[i], View.VISIBLE)
            val aujourdhui = j.date == auj
            v.setTextViewText(J_J[i], j.jour)
            v.setTextViewText(J_F[i], j.fajrH)
            v.setTextViewText(J_M[i], j.maghribH)
            v.setTextViewText(J_D[i], duree(d, j.maghrib - j.fajr))
            // aujourd'hui en valeurs douces, pas en billes pleines
            v.setInt(J_L[i], "setBackgroundResource", if (aujourdhui) Theme.celluleDouce(pal) else R.drawable.widget_rang)
            // Today's day name takes the accent colour and the others the secondary text colour.
            // Background and colour are set on every pass, so a row that was today before loses
            // its highlight.
            v.setTextColor(J_J[i], if (aujourdhui) pal.cAccent else pal.cTexte2)
        }
        return v
    }

    /**
     * Row view ids indexed by position 0 to 3. J_L is the row container whose visibility and
     * background change; the others receive the day, fajr, maghrib and duration texts.
     */
    private val J_L = intArrayOf(R.id.j_l0, R.id.j_l1, R.id.j_l2, R.id.j_l3)
    private val J_J = intArrayOf(R.id.j_j0, R.id.j_j1, R.id.j_j2, R.id.j_j3)
    private val J_F = intArrayOf(R.id.j_f0, R.id.j_f1, R.id.j_f2, R.id.j_f3)
    private val J_M = intArrayOf(R.id.j_m0, R.id.j_m1, R.id.j_m2, R.id.j_m3)
    private val J_D = intArrayOf(R.id.j_d0, R.id.j_d1, R.id.j_d2, R.id.j_d3)

    /** « il y a 2 h » ; `d` fournit les libellés traduits. */
    fun ilYa(d: Donnees?, ms: Long): String {
        // Negative gaps, such as a timestamp ahead of the clock, clamp to zero and read as the
        // just-now label.
        val min = (ms / 60000L).coerceAtLeast(0L)
        fun t(k: String, def: String) = Horaires.txt3(d, k, def)
        // Thresholds are in minutes and use integer division: 45 gives il y a 45 min, 150 gives il
        // y a 2 h, 1500 gives hier, and 4400 gives il y a 3 jours.
        return when {
            min < 1 -> t("instant", "à l'instant")
            min < 60 -> t("il_y_a", "il y a {d}").replace("{d}", t("min", "{n} min").replace("{n}", min.toString()))
            min < 24 * 60 -> t("il_y_a", "il y a {d}").replace("{d}", t("h", "{n} h").replace("{n}", (min / 60).toString()))
            min < 2 * 24 * 60 -> t("hier", "hier")
            else -> t("il_y_a", "il y a {d}").replace("{d}", t("jours", "{n} jours").replace("{n}", (min / 1440).toString()))
        }
    }

    /** Widget « Dernière lecture » — son repère, en un toucher. */
    fun vueLecture(ctx: Context, d: Donnees?, maintenant: Long, petit: Boolean): RemoteViews {
        val v = Theme.vues(
            ctx,
            if (petit) R.layout.widget_lecture_petit else R.layout.widget_lecture,
            Theme.pour(ctx, maintenant),
        )
        // Without data or a "lecture" object, the widget opens the home screen and shows the empty
        // message.
        val l = d?.brut?.optJSONObject("lecture")
        if (d == null || l == null) {
            v.setOnClickPendingIntent(R.id.widget_racine, WidgetMaj.ouvrirApp(ctx, "accueil"))
            v.setViewVisibility(R.id.w_corps, View.GONE)
            v.setViewVisibility(R.id.w_vide, View.VISIBLE)
            v.setTextViewText(R.id.w_vide, Horaires.ouvrez(ctx, d))
            return v
        }
        // An empty or missing route falls back to the fixed coran|1|1 route.
        val route = l.optString("route").ifEmpty { "coran|1|1" }
        val vide = l.optBoolean("vide", false)
        val tt = l.optLong("t", 0L)
        val action = WidgetMaj.ouvrirApp(ctx, route)
        v.setOnClickPendingIntent(R.id.widget_racine, action)
        // The whole widget and the button launch the same pending intent built from that route.
        v.setOnClickPendingIntent(R.id.l_bouton, action)
        v.setViewVisibility(R.id.w_corps, View.VISIBLE)
        v.setViewVisibility(R.id.w_vide, View.GONE)
        // Le « il y a … » n'apparaît que si une vraie lecture a été datée ; sinon il reste invisible.
        if (vide || tt <= 0L) {
            // INVISIBLE rather than GONE keeps the line's space in the layout, so the other texts
            // do not shift.
            v.setViewVisibility(R.id.l_quand, View.INVISIBLE)
        } else {
            v.setViewVisibility(R.id.l_quand, View.VISIBLE)
            v.setTextViewText(R.id.l_quand, ilYa(d, maintenant - tt))
        }
        val nom = l.optString("nom")
        val nar = l.optString("nar")
        v.setTextViewText(R.id.l_nom, nom)
        v.setTextViewText(R.id.l_nar, nar)
        // Second nom masqué s'il est vide ou identique au premier (doublon).
        v.setViewVisibility(R.id.l_nar, if (nar.isNotEmpty() && nar != nom) View.VISIBLE else View.GONE)
        // Prefers the preformatted labels "vl" and "jl", falling back to the numeric "v" and "juz"
        // fields, each defaulting to 1. A bare object therefore reads Verset 1 · Juz' 1.
        val info = Horaires.txt3(d, "verset", "Verset {v}").replace("{v}", l.optString("vl", l.optInt("v", 1).toString())) +
            " · " + Horaires.txt3(d, "juz", "Juz' {n}").replace("{n}", l.optString("jl", l.optInt("juz", 1).toString()))
        v.setTextViewText(R.id.l_info, info)
        // The small layout uses the short labels whose keys end in _c; the large one also sets the
        // title and the Arabic line.
        if (petit) {
            v.setTextViewText(
                R.id.l_bouton,
                if (vide) Horaires.txt3(d, "commencer_c", ctx.getString(R.string.w_commencer_c))
                else Horaires.txt3(d, "continuer_c", ctx.getString(R.string.w_continuer_c)),
            )
        } else {
            v.setTextViewText(R.id.l_titre, Horaires.txt3(d, "lecture", ctx.getString(R.string.widget_lecture_nom)))
            v.setTextViewText(
                R.id.l_bouton,
                if (vide) Horaires.txt3(d, "commencer", ctx.getString(R.string.w_commencer))
                else Horaires.txt3(d, "continuer", ctx.getString(R.string.w_continuer)),
            )
            val ar = l.optString("ar")
            // The Arabic line keeps its space but is hidden when no reading exists or its text is
            // empty, and its text is cleared when vide.
            v.setViewVisibility(R.id.l_ar, if (!vide && ar.isNotEmpty()) View.VISIBLE else View.INVISIBLE)
            v.setTextViewText(R.id.l_ar, if (vide) "" else ar)
        }
        return v
    }

    /** Le verset du jour. */
    data class VersetJour(val titre: String, val ar: String, val ref: String, val route: String)

    /** Le verset du contenu pour ce jour, ou null s'il manque ou n'a pas d'arabe. */
    fun versetDuJour(brut: JSONObject?, maintenant: Long): VersetJour? {
        val v = brut?.optJSONObject("verset") ?: return null
        val arr = v.optJSONArray("l") ?: return null
        /**
         * RappelDuJour.indice picks the position for this time among arr.length() entries; a
         * negative result yields null.
         */
        val i = RappelDuJour.indice(maintenant, arr.length())
        if (i < 0) return null
        val o = arr.optJSONObject(i) ?: return null
        /**
         * An entry without Arabic text counts as missing, the same as an absent one.
         */
        val ar = o.optString("ar").takeIf { it.isNotEmpty() } ?: return null
        return VersetJour(v.optString("titre"), ar, o.optString("r"), o.optString("route"))
    }

    /** Widget « Le verset du jour » — l'arabe et sa référence, un toucher vers la lecture. */
    fun vueVerset(ctx: Context, brut: JSONObject?, maintenant: Long, large: Boolean): RemoteViews {
        val v = Theme.vues(
            ctx,
            if (large) R.layout.widget_verset_large else R.layout.widget_verset,
            Theme.pour(ctx, maintenant),
        )
        val x = versetDuJour(brut, maintenant)
        v.setOnClickPendingIntent(
            R.id.widget_racine,
            WidgetMaj.ouvrirApp(ctx, x?.route?.takeIf { it.isNotEmpty() } ?: "accueil"),
        )
        if (x == null) {
            v.setViewVisibility(R.id.w_corps, View.GONE)
            v.setViewVisibility(R.id.w_vide, View.VISIBLE)
            // Only raw JSON is available here, not Donnees, so the empty message comes straight
            // from the string resource rather than from Horaires.ouvrez.
            v.setTextViewText(R.id.w_vide, ctx.getString(R.string.widget_ouvrez))
            return v
        }
        v.setViewVisibility(R.id.w_corps, View.VISIBLE)
        v.setViewVisibility(R.id.w_vide, View.GONE)
        v.setTextViewText(R.id.v_titre, x.titre.ifEmpty { ctx.getString(R.string.widget_verset_nom) })
        v.setTextViewText(R.id.v_ar, x.ar)
        v.setTextViewText(R.id.v_ref, x.ref)
        return v
    }

    /** Widget « Raccourcis » — les destinations d'un toucher. */
    fun vueRaccourcis(
        ctx: Context,
        brut: JSONObject?,
        petit: Boolean,
        maintenant: Long = System.currentTimeMillis(),
    ): RemoteViews {
        val v = Theme.vues(
            ctx,
            if (petit) R.layout.widget_raccourcis_petit else R.layout.widget_raccourcis,
            Theme.pour(ctx, maintenant),
        )
        // Chaque case : (bouton, texte, (route, clé i18n, libellé de repli en R.string)).
        listOf(
            Triple(R.id.r_coran, R.id.r_coran_t, Triple("coran", "coran", R.string.w_r_coran)),
            Triple(R.id.r_ecoute, R.id.r_ecoute_t, Triple("ecoute", "ecoute", R.string.w_r_ecoute)),
            Triple(R.id.r_invocations, R.id.r_invocations_t, Triple("invocations", "invocations", R.string.w_r_invocations)),
            Triple(R.id.r_qibla, R.id.r_qibla_t, Triple("qibla", "qibla", R.string.w_r_qibla)),
        ).forEach { (boutonId, txtId, dest) ->
            v.setOnClickPendingIntent(boutonId, WidgetMaj.ouvrirApp(ctx, dest.first))
            // The label is looked up in the raw content under the destination's key, with the
            // string resource as the default.
            v.setTextViewText(txtId, Horaires.txt3(brut, dest.second, ctx.getString(dest.third)))
        }
        return v
    }

    /**
     * Le rafraîchissement d'ensemble des widgets jeûne, lecture, verset et raccourcis,
     * chacun selon sa taille. Retourne le nombre de widgets jeûne et lecture mis à jour.
     */
    fun toutMettreAJour(ctx: Context, am: AppWidgetManager, d: Donnees?, maintenant: Long): Int {
        // n counts only fasting and reading widgets; verse and shortcut updates add nothing to it.
        var n = 0
        // Each builder is passed as a lambda, so a layout is only built if Horaires.choisir
        // invokes it for that size.
        for (id in idsWidgets(am, ctx, WidgetJeune::class.java)) {
            n++
            am.updateAppWidget(
                id,
                Horaires.choisir(
                    am,
                    id,
                    listOf(
                        SizeF(110f, 100f) to { vueJeune(ctx, d, maintenant, true) },
                        SizeF(240f, 100f) to { vueJeune(ctx, d, maintenant, false) },
                    ),
                ),
            )
        }
        for (id in idsWidgets(am, ctx, WidgetLecture::class.java)) {
            n++
            am.updateAppWidget(
                id,
                Horaires.choisir(
                    am,
                    id,
                    listOf(
                        SizeF(110f, 100f) to { vueLecture(ctx, d, maintenant, true) },
                        SizeF(240f, 100f) to { vueLecture(ctx, d, maintenant, false) },
                    ),
                ),
            )
        }
        // Verset & raccourcis lisent le contenu brut (pas les horaires) : on ne le relit que si
        // l'un de leurs widgets est posé.
        val versets = idsWidgets(am, ctx, WidgetVerset::class.java)
        val racc = idsWidgets(am, ctx, WidgetRaccourcis::class.java)
        if (versets.isNotEmpty() || racc.isNotEmpty()) {
            // Read once and shared by every verse and shortcut widget in this pass.
            val brut = WidgetDonnees.brut(ctx)
            for (id in versets) {
                // The 110×100 entry uses the regular verse layout and the 240×100 entry the large
                // one.
                am.updateAppWidget(
                    id,
                    Horaires.choisir(
                        am,
                        id,
                        listOf(
                            SizeF(110f, 100f) to { vueVerset(ctx, brut, maintenant, false) },
                            SizeF(240f, 100f) to { vueVerset(ctx, brut, maintenant, true) },
                        ),
                    ),
                )
            }
            // The wide shortcut layout uses a 60 height in its size pair, unlike the 100 used by
            // the other widgets.
            for (id in racc) {
                am.updateAppWidget(
                    id,
                    Horaires.choisir(
                        am,
                        id,
                        listOf(
                            SizeF(110f, 100f) to { vueRaccourcis(ctx, brut, true, maintenant) },
                            SizeF(240f, 60f) to { vueRaccourcis(ctx, brut, false, maintenant) },
                        ),
                    ),
                )
            }
        }
        return n
    }

    /**
     * Returns the ids of every placed instance of the given provider class; an empty array leaves
     * that widget's loop with nothing to do.
     */
    fun idsWidgets(am: AppWidgetManager, ctx: Context, c: Class<*>): IntArray =
        am.getAppWidgetIds(ComponentName(ctx, c))
}
