/*
 * Turns the widget palettes into RemoteViews styling. pour asks IconeApp.voulue which icon is
 * wanted at a given instant and looks up the palette of that name in PALETTES, falling back to
 * ivoire when no palette has that name. vues builds a fresh RemoteViews for a layout, gives its
 * root the palette's background drawable, and paints three groups of view ids in the main,
 * secondary and accent colours. fond and celluleDouce map the same names to drawable resources, so
 * colours and drawables both stay keyed by the palette's nom.
 */
package com.ixlelin.app

import android.content.Context
import android.widget.RemoteViews

/** Palettes des widgets, une par icône : les widgets suivent l'icône du lanceur (nuit la nuit en automatique). */
object Theme {

    // Champs : nom, fond1, fond2, bord, rosace, texte, texte2, accent, boutonTexte, pastille, pastilleAccent,
    // pastilleAccentBord, celluleDouce, tuile, tuileBord, blocDate, anneauPiste, logo1, logo2.
    private val PALETTES = listOf(
        Palette("ivoire", "#FBF7EE", "#F3ECDD", "#E2D6BC", "#D6B062", "#2B2418", "#6B5E48", "#9A6B14", "#FFFFFF",
            "#EFE6D2", "#F1E2BF", "#D6B062", "#F1E4C6", "#FFFFFF", "#E2D6BC", "#EFE6D2", "#E8DFCB", "#9A6B14", "#D6B062"),
        Palette("vert", "#EEF6F0", "#DDEDE2", "#B9D6C1", "#3E8E5E", "#14301F", "#4A6B56", "#1F7A45", "#FFFFFF",
            "#DCEBE0", "#CDE6D5", "#3E8E5E", "#CFE8D7", "#FFFFFF", "#B9D6C1", "#DCEBE0", "#CFE0D4", "#1F7A45", "#3E8E5E"),
        Palette("or", "#FFF6DC", "#F8E7B0", "#E8C96A", "#C9962A", "#3A2A05", "#6E5A2A", "#9A6A06", "#FFFFFF",
            "#F8EBC4", "#F6DE9A", "#C9962A", "#F6DE9A", "#FFFDF5", "#E8C96A", "#F8EBC4", "#F1E2B5", "#9A6A06", "#C9962A"),
        Palette("nuit", "#101A2E", "#18243D", "#2A3A5C", "#D6B062", "#F2EEE3", "#A9B4C8", "#E3B85C", "#101A2E",
            "#1D2A45", "#2B3550", "#E3B85C", "#2B3A5A", "#18243D", "#2A3A5C", "#1D2A45", "#2A3A5C", "#E3B85C", "#F2EEE3"),
        Palette("sable", "#F6EEE3", "#EADBC6", "#D8C2A2", "#C08A52", "#3B2E20", "#7A6650", "#A85A20", "#FFFFFF",
            "#EFE2D0", "#EFD9BE", "#C08A52", "#EFD9BE", "#FFFBF5", "#D8C2A2", "#EFE2D0", "#E6D8C4", "#A85A20", "#C08A52"),
        Palette("bordeaux", "#FBF1F2", "#F2DCDF", "#DDB3BA", "#A8404F", "#3A1219", "#7A4A52", "#8C1C2E", "#FFFFFF",
            "#F4E1E4", "#F0D2D7", "#A8404F", "#F0D2D7", "#FFFFFF", "#DDB3BA", "#F4E1E4", "#EBD5D9", "#8C1C2E", "#A8404F"),
    ).associateBy { it.nom }

    /**
     * View ids from several widget layouts share one list, and each gets the palette's main text
     * colour. vues applies the whole list to whichever layout it is building.
     */
    private val TEXTES = intArrayOf(
        R.id.w_lieu, R.id.w_heure, R.id.w_vide, R.id.g_adh0, R.id.g_adh1, R.id.g_adh2, R.id.g_adh3, R.id.g_adh4,
        R.id.g_iq0, R.id.g_iq1, R.id.g_iq2, R.id.g_iq3, R.id.g_iq4, R.id.g_tiers_h, R.id.j_hj, R.id.j_hm, R.id.j_ha,
        R.id.j_f0, R.id.j_f1, R.id.j_f2, R.id.j_f3, R.id.j_m0, R.id.j_m1, R.id.j_m2, R.id.j_m3,
        R.id.j_d0, R.id.j_d1, R.id.j_d2, R.id.j_d3, R.id.l_nom, R.id.l_nar, R.id.l_ar, R.id.v_ar,
        R.id.r_coran_t, R.id.r_ecoute_t, R.id.r_invocations_t, R.id.r_qibla_t,
    )
    /**
     * View ids painted with cTexte2, the secondary text colour, in a separate pass after TEXTES.
     */
    private val TEXTES2 = intArrayOf(
        R.id.w_dans_t, R.id.w_lever, R.id.w_hij, R.id.w_i0, R.id.w_i1, R.id.w_i2, R.id.w_i3, R.id.w_i4,
        R.id.g_t_adhan, R.id.g_t_iqama, R.id.g_tiers_t, R.id.j_t_fajr, R.id.j_t_maghrib, R.id.j_t_jour,
        R.id.j_t_duree, R.id.l_titre, R.id.l_info, R.id.l_quand, R.id.v_titre, R.id.v_ref,
    )
    /**
     * The five bar views w_b0 to w_b4. Their background, not their text, takes the accent colour.
     */
    private val TRAITS = intArrayOf(R.id.w_b0, R.id.w_b1, R.id.w_b2, R.id.w_b3, R.id.w_b4)

    /** La palette de l'icône voulue à cet instant. */
    fun pour(ctx: Context, maintenant: Long): Palette =
        PALETTES[IconeApp.voulue(ctx, maintenant)] ?: PALETTES.getValue("ivoire")

    /** La vue du widget, aux couleurs de la palette (une vue absente du gabarit est ignorée). */
    fun vues(ctx: Context, layout: Int, pal: Palette): RemoteViews {
        // Each call builds a new RemoteViews. The setters below only record actions, which the
        // widget host replays when it applies the views.
        val v = RemoteViews(ctx.packageName, layout)
        // The background is a drawable resource picked by palette name through fond, not a plain
        // colour.
        v.setInt(R.id.widget_racine, "setBackgroundResource", fond(pal))
        for (id in TEXTES) v.setTextColor(id, pal.cTexte)
        for (id in TEXTES2) v.setTextColor(id, pal.cTexte2)
        // These two single views use the accent colour as their text colour instead of joining a
        // text group.
        v.setTextColor(R.id.w_dans, pal.cAccent)
        v.setTextColor(R.id.l_bouton, pal.cAccent)
        // Fills each bar with the accent colour by calling View.setBackgroundColor by name through
        // a RemoteViews action.
        for (id in TRAITS) v.setInt(id, "setBackgroundColor", pal.cAccent)
        return v
    }

    /**
     * A name without a branch here gets the ivoire background, which matches the fallback in pour.
     * A new palette added to PALETTES needs its own branch here and in celluleDouce. Otherwise its
     * widgets keep an ivoire background under their own text colours.
     */
    private fun fond(pal: Palette): Int = when (pal.nom) {
        "vert" -> R.drawable.widget_fond_vert
        "or" -> R.drawable.widget_fond_or
        "nuit" -> R.drawable.widget_fond_nuit
        "sable" -> R.drawable.widget_fond_sable
        "bordeaux" -> R.drawable.widget_fond_bordeaux
        else -> R.drawable.widget_fond_ivoire
    }

    /** Le fond doux de la ligne active, à la couleur de la palette. */
    fun celluleDouce(pal: Palette): Int = when (pal.nom) {
        "vert" -> R.drawable.widget_cellule_douce_vert
        "or" -> R.drawable.widget_cellule_douce_or
        "nuit" -> R.drawable.widget_cellule_douce_nuit
        "sable" -> R.drawable.widget_cellule_douce_sable
        "bordeaux" -> R.drawable.widget_cellule_douce_bordeaux
        else -> R.drawable.widget_cellule_douce_ivoire
    }
}
