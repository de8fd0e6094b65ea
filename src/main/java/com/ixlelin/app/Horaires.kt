package com.ixlelin.app

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Build
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

// Vues du widget d'accueil : composition pure des RemoteViews à partir de
// Calcul. Aucun accès réseau ni horloge ici.
object Horaires {

    /**
     * These id arrays are parallel: index i in each refers to the same column, so their lengths
     * must stay equal.
     */
    private val COLS = intArrayOf(R.id.w_c0, R.id.w_c1, R.id.w_c2, R.id.w_c3, R.id.w_c4)
    private val NOMS = intArrayOf(R.id.w_n0, R.id.w_n1, R.id.w_n2, R.id.w_n3, R.id.w_n4)
    private val HEURES = intArrayOf(R.id.w_h0, R.id.w_h1, R.id.w_h2, R.id.w_h3, R.id.w_h4)
    private val IQAMAS = intArrayOf(R.id.w_i0, R.id.w_i1, R.id.w_i2, R.id.w_i3, R.id.w_i4)
    private val TRAITS = intArrayOf(R.id.w_b0, R.id.w_b1, R.id.w_b2, R.id.w_b3, R.id.w_b4)
    private val G_RANGS = intArrayOf(R.id.g_rang0, R.id.g_rang1, R.id.g_rang2, R.id.g_rang3, R.id.g_rang4)
    private val G_NOMS = intArrayOf(R.id.g_nom0, R.id.g_nom1, R.id.g_nom2, R.id.g_nom3, R.id.g_nom4)
    private val G_ADHANS = intArrayOf(R.id.g_adh0, R.id.g_adh1, R.id.g_adh2, R.id.g_adh3, R.id.g_adh4)
    private val G_IQAMAS = intArrayOf(R.id.g_iq0, R.id.g_iq1, R.id.g_iq2, R.id.g_iq3, R.id.g_iq4)

    // Invite à ouvrir l'app, traduite si les données la portent.
    fun ouvrez(ctx: Context, d: Donnees?) =
        d?.texte("ouvrez", ctx.getString(R.string.widget_ouvrez)) ?: ctx.getString(R.string.widget_ouvrez)

    // Phrases de la famille txt3.
    fun txt3(d: Donnees?, cle: String, defaut: String) = txt3(d?.brut, cle, defaut)
    // Idem sur le brut seul.
    fun txt3(brut: JSONObject?, cle: String, defaut: String): String =
        brut?.optJSONObject("txt3")?.optString(cle, "").orEmpty().ifEmpty { defaut }

    // Lieu affiché : la mosquée (avec sa ville si le nom ne la contient pas),
    // sinon le lieu des données, sinon le nom de l'app.
    fun lieu(ctx: Context, d: Donnees): String {
        var m = d.brut.optString("mosquee", "")
        val v = d.brut.optString("mosqueeVille", "")
        if (m.isNotEmpty()) {
            // The comparison ignores case, so "Grande Mosquée de Lyon" with city "lyon" is not
            // suffixed. Otherwise the result reads "name - city".
            if (v.isNotEmpty() && !m.uppercase().contains(v.uppercase())) m = "$m - $v"
            return m
        }
        return d.lieu.ifEmpty { ctx.getString(R.string.app_name) }
    }

    // Temps restant formaté HH:MM.
    fun rebours(ms: Long): String {
        // Rounds up to whole minutes so a countdown never shows 00:00 while time remains. For
        // example, 90001 ms is 1.5 min, which becomes 2 and shows "00:02". A past instant
        // (negative ms) is clamped to 0 and shows "00:00".
        val min = Math.ceil(ms / 60000.0).toLong().coerceAtLeast(0)
        return String.format(Locale.US, "%02d:%02d", min / 60, min % 60)
    }

    // Titre « Dans <prière> », gabarit {p}.
    fun dansTitre(ctx: Context, d: Donnees?, nom: String) =
        txt3(d, "dans", ctx.getString(R.string.w_dans)).replace("{p}", nom)

    // Clé yyyy-MM-dd d'un instant.
    fun dateJour(ms: Long) =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(ms))

    // Entrée Hijri de la date donnée, si elle porte un texte.
    fun hijri(d: Donnees?, date: String): JSONObject? {
        val arr = d?.brut?.optJSONArray("hij") ?: return null
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i)
            // Keys are compared as exact yyyy-MM-dd strings. An entry with an empty txt is
            // skipped, so a later duplicate for the same date can still match.
            if (o != null && o.optString("d") == date) {
                if (o.optString("txt").isNotEmpty()) return o
            }
        }
        return null
    }

    // Lever du soleil du jour, s'il a une heure.
    fun lever(j: Jour?) =
        j?.prieres?.firstOrNull { it.cle == "sunrise" && it.heure.isNotEmpty() }

    // Les cinq prières, sans le lever.
    fun cinq(j: Jour) =
        j.prieres.filter { it.cle != "sunrise" }

    // À partir d'Android 12, le lanceur choisit parmi les tailles ; avant, la
    // plus grande qui tient dans le widget (sinon la première), ou la dernière
    // si la taille est inconnue.
    fun choisir(am: AppWidgetManager?, id: Int, tailles: List<Pair<SizeF, () -> RemoteViews>>): RemoteViews {
        // From Android 12 every size is built up front and the launcher picks the layout itself,
        // so the widget options are not read at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return RemoteViews(tailles.associate { it.first to it.second() })
        }
        val opts = am?.getAppWidgetOptions(id)
        val w = opts?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) ?: 0
        val hmax = opts?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0) ?: 0
        // A zero width or height means the launcher has not reported a size yet. In that case the
        // code falls through to the last entry rather than guessing.
        if (w > 0 && hmax > 0) {
            // When no size fits, the first entry is used. With the bands in vueBandeTaille, a
            // widget 180 wide but 60 high gets the low band, and one 74 or more high gets the high
            // band.
            return tailles
                .filter { w >= it.first.width && hmax >= it.first.height }
                .maxByOrNull { it.first.width * it.first.height }
                ?.second?.invoke() ?: tailles.first().second()
        }
        // The list is expected to be non-empty and ordered smallest to largest, so last() is the
        // largest layout.
        return tailles.last().second()
    }

    // État vide commun : corps masqué + invite à ouvrir l'app.
    private fun vide(ctx: Context, v: RemoteViews, d: Donnees?) {
        v.setViewVisibility(R.id.w_corps, View.GONE)
        v.setViewVisibility(R.id.w_vide, View.VISIBLE)
        // The click handler is set before this on the root view, so the empty widget still opens
        // the app.
        v.setTextViewText(R.id.w_vide, ouvrez(ctx, d))
    }

    // Bloc prochaine prière : lieu + titre + rebours obligatoires ; lever et
    // Hijri conditionnels, abrégés si court.
    private fun entete(ctx: Context, v: RemoteViews, d: Donnees, p: Prochaine, maintenant: Long, court: Boolean) {
        val jour = d.jours[p.jour]
        v.setTextViewText(R.id.w_lieu, lieu(ctx, d))
        v.setTextViewText(R.id.w_dans_t, dansTitre(ctx, d, p.priere.nom))
        v.setTextViewText(R.id.w_dans, rebours(p.priere.te - maintenant))
        val lv = lever(jour)
        if (lv != null) {
            v.setViewVisibility(R.id.w_p_lever, View.VISIBLE)
            v.setTextViewText(R.id.w_lever, if (court) lv.ha else d.texte("lever", lv.nom) + " " + lv.ha)
        } else v.setViewVisibility(R.id.w_p_lever, View.GONE)
        // If the next prayer's day has no Hijri text, this falls back to the entry for the current
        // calendar date, which can differ when the next prayer is tomorrow.
        val hj = hijri(d, jour.date) ?: hijri(d, dateJour(maintenant))
        if (hj != null) {
            v.setViewVisibility(R.id.w_hij, View.VISIBLE)
            // In short mode "court" is preferred, falling back to the full text when it is absent.
            v.setTextViewText(R.id.w_hij, if (court) hj.optString("court", hj.optString("txt")) else hj.optString("txt"))
        } else v.setViewVisibility(R.id.w_hij, View.GONE)
    }

    // Colonnes des cinq prières ; la ligne iqama n'apparaît que si elle est
    // demandée et que l'une des cinq prières la porte.
    private fun colonnes(v: RemoteViews, d: Donnees, p: Prochaine, avecIqama: Boolean, pal: Palette) {
        val cinq = cinq(d.jours[p.jour])
        // The iqama row is shown for all columns or for none. It appears when any one of the five
        // prayers has an iqama offset or time, which keeps the columns aligned.
        val iq = avecIqama && cinq.any { it.io.isNotEmpty() || it.ih.isNotEmpty() }
        for (i in COLS.indices) {
            val q = cinq.getOrNull(i)
            // Fewer than five prayers leaves the extra columns hidden. More than five are never
            // shown, because there are only five id slots.
            if (q == null) { v.setViewVisibility(COLS[i], View.GONE); continue }
            v.setViewVisibility(COLS[i], View.VISIBLE)
            // The key alone is not enough to find the active column: the time must match too, so
            // only the entry of the right day is highlighted.
            val active = q.cle == p.priere.cle && q.t == p.priere.t
            v.setTextViewText(NOMS[i], q.nom)
            v.setTextViewText(HEURES[i], q.ha)
            v.setTextColor(NOMS[i], if (active) pal.cAccent else pal.cTexte2)
            v.setTextColor(HEURES[i], if (active) pal.cAccent else pal.cTexte)
            v.setTextViewText(IQAMAS[i], q.io.ifEmpty { q.ih })
            v.setViewVisibility(IQAMAS[i], if (iq) View.VISIBLE else View.GONE)
            // INVISIBLE rather than GONE keeps the marker's space, so the active column does not
            // change height.
            v.setViewVisibility(TRAITS[i], if (active) View.VISIBLE else View.INVISIBLE)
        }
    }

    // Petit widget : rebours et heure de la prochaine prière ; en carré,
    // avec l'en-tête abrégé.
    fun vuePetit(ctx: Context, d: Donnees?, maintenant: Long, carre: Boolean): RemoteViews {
        val pal = Theme.pour(ctx, maintenant)
        val v = Theme.vues(ctx, if (carre) R.layout.widget_petit_carre else R.layout.widget_petit, pal)
        v.setOnClickPendingIntent(R.id.widget_racine, WidgetMaj.ouvrirApp(ctx, "accueil"))
        val p = if (d != null) Calcul.prochaine(d, maintenant) else null
        // The empty state applies both when there is no data and when Calcul finds no upcoming
        // prayer. It still uses translated text from d when d exists.
        if (d == null || p == null) { vide(ctx, v, d); return v }
        v.setViewVisibility(R.id.w_corps, View.VISIBLE)
        v.setViewVisibility(R.id.w_vide, View.GONE)
        if (carre) {
            // En-tête abrégé, puis nom et heure de la prière.
            entete(ctx, v, d, p, maintenant, court = true)
            // The square layout puts the countdown in the header, so this line combines the name
            // and time.
            v.setTextViewText(R.id.w_heure, p.priere.nom + " " + p.priere.ha)
        } else {
            v.setTextViewText(R.id.w_dans_t, dansTitre(ctx, d, p.priere.nom))
            v.setTextViewText(R.id.w_dans, rebours(p.priere.te - maintenant))
            v.setTextViewText(R.id.w_heure, p.priere.ha)
        }
        return v
    }

    // --- Widget moyen : en-tête et colonnes ; compact masque pastilles et iqama ---

    fun vueMoyen(ctx: Context, d: Donnees?, maintenant: Long, compact: Boolean): RemoteViews {
        val pal = Theme.pour(ctx, maintenant)
        val v = Theme.vues(ctx, R.layout.widget_moyen, pal)
        v.setOnClickPendingIntent(R.id.widget_racine, WidgetMaj.ouvrirApp(ctx, "accueil"))
        val p = if (d != null) Calcul.prochaine(d, maintenant) else null
        if (d == null || p == null) { vide(ctx, v, d); return v }
        v.setViewVisibility(R.id.w_corps, View.VISIBLE)
        v.setViewVisibility(R.id.w_vide, View.GONE)
        entete(ctx, v, d, p, maintenant, court = false)
        v.setViewVisibility(R.id.w_pastilles, if (compact) View.GONE else View.VISIBLE)
        colonnes(v, d, p, avecIqama = !compact, pal)
        return v
    }

    // --- Bande : colonnes seules, ou avec lieu, rebours et lever si haute ---

    fun vueBande(ctx: Context, d: Donnees?, maintenant: Long, haute: Boolean): RemoteViews {
        val pal = Theme.pour(ctx, maintenant)
        val v = Theme.vues(ctx, R.layout.widget_bande, pal)
        v.setOnClickPendingIntent(R.id.widget_racine, WidgetMaj.ouvrirApp(ctx, "accueil"))
        val p = if (d != null) Calcul.prochaine(d, maintenant) else null
        if (d == null || p == null) { vide(ctx, v, d); return v }
        v.setViewVisibility(R.id.w_corps, View.VISIBLE)
        v.setViewVisibility(R.id.w_vide, View.GONE)
        v.setViewVisibility(R.id.w_haut, if (haute) View.VISIBLE else View.GONE)
        if (haute) {
            v.setTextViewText(R.id.w_lieu, lieu(ctx, d))
            v.setTextViewText(R.id.w_dans_t, dansTitre(ctx, d, p.priere.nom))
            v.setTextViewText(R.id.w_dans, rebours(p.priere.te - maintenant))
            // Sunrise is looked up on the next prayer's day, not on today.
            val lv = lever(d.jours[p.jour])
            v.setViewVisibility(R.id.w_p_lever, if (lv == null) View.GONE else View.VISIBLE)
            if (lv != null) v.setTextViewText(R.id.w_lever, d.texte("lever", lv.nom) + " " + lv.ha)
        }
        colonnes(v, d, p, avecIqama = false, pal)
        return v
    }

    // Bande basse (180×40) ou haute (180×74) selon la taille du widget.
    fun vueBandeTaille(ctx: Context, am: AppWidgetManager?, id: Int, d: Donnees?, maintenant: Long) = choisir(
        am, id,
        listOf(
            SizeF(180f, 40f) to { vueBande(ctx, d, maintenant, false) },
            SizeF(180f, 74f) to { vueBande(ctx, d, maintenant, true) },
        )
    )

    // --- Grand widget : en-tête, table adhan/iqama des cinq prières et pied
    //     optionnel (tiers).

    fun vueGrand(ctx: Context, d: Donnees?, maintenant: Long, tiersTitre: String, tiers: Nuit?): RemoteViews {
        val pal = Theme.pour(ctx, maintenant)
        val v = Theme.vues(ctx, R.layout.widget_grand, pal)
        v.setOnClickPendingIntent(R.id.widget_racine, WidgetMaj.ouvrirApp(ctx, "accueil"))
        val p = if (d != null) Calcul.prochaine(d, maintenant) else null
        if (d == null || p == null) { vide(ctx, v, d); return v }
        v.setViewVisibility(R.id.w_corps, View.VISIBLE)
        v.setViewVisibility(R.id.w_vide, View.GONE)
        entete(ctx, v, d, p, maintenant, court = false)
        val cinq = cinq(d.jours[p.jour])
        // Unlike colonnes, this only looks at ih. A prayer with only io does not make the iqama
        // column appear here.
        val avecIqama = cinq.any { it.ih.isNotEmpty() }
        val t2 = d.brut.optJSONObject("txt2")
        // An empty or missing txt2 entry falls back to the fixed English label.
        v.setTextViewText(R.id.g_t_adhan, t2?.optString("adhan").orEmpty().ifEmpty { "Adhan" })
        v.setTextViewText(R.id.g_t_iqama, t2?.optString("iqama").orEmpty().ifEmpty { "Iqama" })
        v.setViewVisibility(R.id.g_t_iqama, if (avecIqama) View.VISIBLE else View.GONE)
        for (i in G_RANGS.indices) {
            val q = cinq.getOrNull(i)
            if (q == null) { v.setViewVisibility(G_RANGS[i], View.GONE); continue }
            v.setViewVisibility(G_RANGS[i], View.VISIBLE)
            val active = q.cle == p.priere.cle && q.t == p.priere.t
            v.setTextViewText(G_NOMS[i], q.nom)
            v.setTextViewText(G_ADHANS[i], q.ha)
            // The dash fills an empty cell when other prayers have an iqama, so the rows stay
            // aligned.
            v.setTextViewText(G_IQAMAS[i], q.ih.ifEmpty { "—" })
            v.setViewVisibility(G_IQAMAS[i], if (avecIqama) View.VISIBLE else View.GONE)
            // La prière active prend le fond doux du thème et la couleur d'accent.
            v.setInt(G_RANGS[i], "setBackgroundResource",
                if (active) Theme.celluleDouce(pal) else R.drawable.widget_rang)
            // Colours are reset on every row so that a reused view does not keep the accent from a
            // previous update.
            v.setTextColor(G_NOMS[i], if (active) pal.cAccent else pal.cTexte2)
            v.setTextColor(G_ADHANS[i], if (active) pal.cAccent else pal.cTexte)
        }
        if (tiers != null) {
            v.setViewVisibility(R.id.g_bas, View.VISIBLE)
            v.setTextViewText(R.id.g_tiers_t, tiersTitre)
            v.setTextViewText(R.id.g_tiers_h, tiers.heure)
        } else v.setViewVisibility(R.id.g_bas, View.GONE)
        return v
    }
}
