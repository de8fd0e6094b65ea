/*
 * Robolectric tests for the home-screen widgets. A fixture helper builds a JSON snapshot relative
 * to one fixed instant and stores it with WidgetDonnees.enregistrer. The snapshot holds two days
 * of prayers, a hijri date, fasting rows, a reading position and a verse. poses places widgets
 * with Hote.poser, then stores the data, then runs WidgetMaj.toutMettreAJour, and reads each
 * widget's rendered view from the shadow AppWidgetManager. Tests check texts, visibility and
 * colours. Layout variants that are never placed are checked by applying the RemoteViews from
 * Horaires or Nouveaux straight onto a FrameLayout.
 */
package com.ixlelin.app

import android.app.AlarmManager
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * This instant is captured once per test instance. Every fixture time and every expected clock
     * or countdown string is derived from it, so they agree even though the real clock keeps
     * moving.
     */
    private val maintenant = System.currentTimeMillis()
    private val h = 3_600_000L

    /**
     * The format uses the JVM default time zone, so expected strings follow whatever zone the
     * tests run in.
     */
    private fun hm(t: Long) = SimpleDateFormat("HH:mm", Locale.US).format(Date(t))
    /**
     * Builds one prayer entry with its epoch time and its formatted HH:mm time. The iqama text ih
     * is empty unless given; only dhuhr sets it, to "13:30".
     */
    private fun p(cle: String, nom: String, dt: Long, ih: String = "") = JSONObject().put("cle", cle).put("nom", nom)
        .put("t", maintenant + dt).put("heure", hm(maintenant + dt)).put("ih", ih)
    /**
     * Day j shifts every offset by j·24 h. For day 0: fajr −5 h, sunrise −4 h, dhuhr −1 h, asr +1
     * h 30, maghrib +4 h, isha +6 h. The next fajr therefore falls at +19 h.
     */
    private fun jour(j: Int) = JSONObject().put("date", Horaires.dateJour(maintenant + j * 24 * h)).put("prieres", JSONArray(listOf(
        p("fajr", "Fajr", j * 24 * h - 5 * h), p("sunrise", "Lever", j * 24 * h - 4 * h),
        p("dhuhr", "Dhuhr", j * 24 * h - h, "13:30"), p("asr", "Asr", j * 24 * h + 90 * 60_000),
        p("maghrib", "Maghrib", j * 24 * h + 4 * h), p("isha", "Isha", j * 24 * h + 6 * h))))

    // Aujourd'hui : fajr passé, asr dans 1 h 30, maghrib dans 4 h ; demain pareil.
    private fun enregistrer() = WidgetDonnees.enregistrer(ctx, JSONObject()
        .put("lieu", "Lyon").put("jours", JSONArray(listOf(jour(0), jour(1))))
        .put("hij", JSONArray().put(JSONObject().put("d", Horaires.dateJour(maintenant)).put("txt", "1 Ramadan 1448")
            .put("court", "1 Ram.")))
        .put("jeune", JSONArray((0..1).map { j ->
            JSONObject().put("d", Horaires.dateJour(maintenant + j * 24 * h)).put("j", "J$j")
                .put("f", maintenant + j * 24 * h - 5 * h).put("fh", "05:00")
                .put("m", maintenant + j * 24 * h + 4 * h).put("mh", "18:00")
        }))
        .put("lecture", JSONObject().put("nom", "Al-Kahf").put("nar", "الكهف").put("v", 10).put("juz", 15)
            .put("t", maintenant - 2 * h).put("route", "coran|18|10"))
        .put("verset", JSONObject().put("l", JSONArray().put(JSONObject().put("ar", "ٱللَّهُ نُورُ").put("r", "24:35"))))
        .toString())

    /**
     * Inflates the RemoteViews into a throwaway parent, so a variant can be inspected without
     * placing a widget.
     */
    private fun vue(rv: RemoteViews): View = rv.apply(ctx, FrameLayout(ctx))
    /**
     * The `!!` makes a missing id fail the test with a NullPointerException rather than pass
     * silently.
     */
    private fun View.texte(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun View.etat(id: Int) = findViewById<View>(id)!!.visibility
    /**
     * Placement comes before storing and updating, so the update has widget ids to draw into. The
     * views come back in argument order, which lets callers destructure them.
     */
    private fun poses(vararg c: Pair<Class<out WidgetBase>, Int>): List<View> {
        val ids = c.map { Hote.poser(it.first, it.second) }
        enregistrer()
        WidgetMaj.toutMettreAJour(ctx)
        return ids.map { shadowOf(android.appwidget.AppWidgetManager.getInstance(ctx)).getViewFor(it) }
    }

    @Test
    fun videSansDonnees() {
        // enregistrer is never called here, so every widget renders with no stored data.
        val ids = listOf(WidgetPetit::class.java to R.layout.widget_petit, WidgetMoyen::class.java to R.layout.widget_moyen,
            WidgetBande::class.java to R.layout.widget_bande, WidgetGrand::class.java to R.layout.widget_grand,
            WidgetJeune::class.java to R.layout.widget_jeune, WidgetLecture::class.java to R.layout.widget_lecture,
            WidgetVerset::class.java to R.layout.widget_verset).map { Hote.poser(it.first, it.second) }
        // Each widget must show exactly one text: the prompt to open the app.
        for (id in ids) assertEquals(listOf(ctx.getString(R.string.widget_ouvrez)), Hote.montre(id))
        // Tant qu'un widget est posé, le rafraîchissement suivant est planifié à la minute
        // (celle qui suit l'instant de la mise à jour, pris entre maintenant et apres).
        val apres = System.currentTimeMillis()
        // The `!!` asserts that an alarm was scheduled at all.
        val t = shadowOf(ctx.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!.triggerAtTime
        assertEquals(0L, t % 60_000)
        // The alarm must land on a minute boundary. For example, an update at 10:15:20 gives
        // 10:16:00; the upper bound uses apres because the update ran after maintenant.
        assertTrue(t in (maintenant / 60_000 + 1) * 60_000..(apres / 60_000 + 1) * 60_000)
    }

    @Test
    fun petit() {
        val (v) = poses(WidgetPetit::class.java to R.layout.widget_petit)
        // Asr is exactly 90 minutes ahead, giving the countdown "01:30".
        assertEquals(listOf("Asr dans", "01:30", hm(maintenant + 90 * 60_000)), Hote.textes(v))
        // Passing true renders a different variant of the small widget from the one placed.
        val carre = vue(Horaires.vuePetit(ctx, WidgetDonnees.lire(ctx), maintenant, true))
        assertEquals("Lyon", carre.texte(R.id.w_lieu))
        assertEquals(hm(maintenant - 4 * h), carre.texte(R.id.w_lever))
        assertEquals("1 Ram.", carre.texte(R.id.w_hij))
        assertEquals("Asr " + hm(maintenant + 90 * 60_000), carre.texte(R.id.w_heure))
    }

    @Test
    fun moyenEtBande() {
        val (moyen, bande) = poses(WidgetMoyen::class.java to R.layout.widget_moyen, WidgetBande::class.java to R.layout.widget_bande)
        // Compact : ni pastilles ni iqama ; la colonne active (asr, la troisième) porte le trait.
        assertEquals(View.GONE, moyen.etat(R.id.w_pastilles))
        assertEquals(View.GONE, moyen.etat(R.id.w_i1))
        // Sunrise is excluded from the five columns, so asr is index 2.
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE),
            listOf(R.id.w_b0, R.id.w_b1, R.id.w_b2, R.id.w_b3, R.id.w_b4).map { moyen.etat(it) })
        // The active column's name takes the theme accent colour at this instant.
        assertEquals(Theme.pour(ctx, maintenant).cAccent, moyen.findViewById<TextView>(R.id.w_n2)!!.currentTextColor)
        // Complet : une seule prière porte l'iqama, toute la ligne apparaît.
        val complet = vue(Horaires.vueMoyen(ctx, WidgetDonnees.lire(ctx), maintenant, false))
        assertEquals(View.VISIBLE, complet.etat(R.id.w_pastilles))
        assertEquals(View.VISIBLE, complet.etat(R.id.w_i0))
        // Column i1 is dhuhr, the only prayer with an iqama. Its neighbour i0 is still visible
        // even though fajr's iqama text is empty.
        assertEquals("13:30", complet.texte(R.id.w_i1))

        assertEquals(View.GONE, bande.etat(R.id.w_haut))
        assertEquals("Maghrib", bande.texte(R.id.w_n3))
        val haute = vue(Horaires.vueBande(ctx, WidgetDonnees.lire(ctx), maintenant, true))
        // The top block lists the place, the next prayer, the countdown and sunrise.
        assertEquals(listOf("Lyon", "Asr dans", "01:30", "Lever " + hm(maintenant - 4 * h)),
            Hote.textes(haute.findViewById<View>(R.id.w_haut)!!))
    }

    @Test
    fun grand() {
        val (v) = poses(WidgetGrand::class.java to R.layout.widget_grand)
        assertEquals("Asr", v.texte(R.id.g_nom2))
        assertEquals("13:30", v.texte(R.id.g_iq1))
        // Asr has no iqama, so the placeholder dash shows.
        assertEquals("—", v.texte(R.id.g_iq2))
        // Le dernier tiers : maghrib + 2/3 de la nuit jusqu'au fajr du lendemain.
        assertEquals(View.VISIBLE, v.etat(R.id.g_bas))
        assertEquals(ctx.getString(R.string.widget_tiers_nom), v.texte(R.id.g_tiers_t))
        val m = maintenant + 4 * h
        // Worked example: maghrib is at +4 h and the next fajr at +19 h. The night is 15 h, two
        // thirds of it is 10 h, so the last third starts at +14 h.
        assertEquals(hm(m + (maintenant + 19 * h - m) * 2 / 3), v.texte(R.id.g_tiers_h))
    }

    @Test
    fun jeune() {
        val (v) = poses(WidgetJeune::class.java to R.layout.widget_jeune)
        // Pendant le jeûne, le rebours vise le maghrib.
        assertEquals(listOf("Maghrib dans", "04:00", "1 Ramadan 1448", "Fajr", "Maghrib",
            "J0", "05:00", "18:00", "9 h 00", "J1", "05:00", "18:00", "9 h 00"), Hote.textes(v))
        val grand = vue(Nouveaux.vueJeune(ctx, WidgetDonnees.lire(ctx), maintenant, false))
        assertEquals("Lyon", grand.texte(R.id.w_lieu))
        // Only two fasting rows are supplied, and j_l2 must stay hidden.
        assertEquals(View.GONE, grand.etat(R.id.j_l2))
    }

    @Test
    fun lectureVersetRaccourcis() {
        val (lecture, verset, racc) = poses(WidgetLecture::class.java to R.layout.widget_lecture,
            WidgetVerset::class.java to R.layout.widget_verset, WidgetRaccourcis::class.java to R.layout.widget_raccourcis)
        // "il y a 2 h" follows from the reading time t being set two hours before maintenant.
        assertEquals(listOf("Al-Kahf", "الكهف", "Verset 10 · Juz' 15", "il y a 2 h", "Continuer"), Hote.textes(lecture))
        assertEquals(listOf("Le verset du jour", "ٱللَّهُ نُورُ", "24:35"), Hote.textes(verset))
        assertEquals(listOf("Coran", "Écoute", "Invocations", "Qibla"), Hote.textes(racc))
        // Un toucher ouvre l'appli à sa route ; deux raccourcis, deux routes.
        val routes = listOf(R.id.r_coran, R.id.r_qibla, R.id.l_bouton).map { id ->
            (if (id == R.id.l_bouton) lecture else racc).findViewById<View>(id)!!.performClick()
            // Each click starts an activity whose ixlelin_route extra carries the route. The
            // reading button forwards the stored route "coran|18|10".
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.getStringExtra("ixlelin_route")
        }
        assertEquals(listOf("coran", "qibla", "coran|18|10"), routes)
        // ouvrirApp must give unequal results for different routes.
        assertNotEquals(WidgetMaj.ouvrirApp(ctx, "coran"), WidgetMaj.ouvrirApp(ctx, "qibla"))
    }
}
