/*
 * Robolectric tests that pin down the rules behind the widgets. They feed hand-made Donnees or
 * JSON straight to Calcul, RappelDuJour, Nouveaux and Horaires. The rules covered are the choice
 * of the next prayer, countdown wording, the last third of the night, the daily rotation of texts,
 * fasting days, elapsed-time wording, place naming, and layout choice by size. The helper d builds
 * the inputs, and le fixes noon on a chosen day so that date-based picks are repeatable.
 */
package com.ixlelin.app

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.SizeF
import android.widget.RemoteViews
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

/** Les règles sur lesquelles reposent les widgets. */
@RunWith(RobolectricTestRunner::class)
class ReglesTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val min = 60_000L
    private fun d(vararg jours: Jour, txt: String = "{}", brut: String = "{}") = Donnees("Lyon", JSONObject(txt), jours.toList(), JSONObject(brut))
    private fun le(jour: Int, mois: Int = Calendar.JANUARY) = Calendar.getInstance().apply { set(2027, mois, jour, 12, 0) }.timeInMillis

    @Test
    fun calcul() {
        // At 100, fajr has no heure, sunrise is skipped, dhuhr at 90 is past, and asr counts at
        // its mt of 400. So the next prayer is day 0, prayer 3.
        val j = Jour("j", listOf(Priere("fajr", "Fajr", 0, ""), Priere("sunrise", "Lever", 500, "07:00"),
            Priere("dhuhr", "Dhuhr", 90, "12:00"), Priere("asr", "Asr", 150, "15:00", mt = 400)))
        // Le lever, une prière sans heure et une prière passée sont sautés ; mt prime sur t.
        assertEquals(Prochaine(0, 3, j.prieres[3]), Calcul.prochaine(d(j), 100))
        // At exactly 400, asr is no longer next, so an instant equal to te counts as passed.
        assertNull(Calcul.prochaine(d(j), 400))
        val p = Priere("isha", "Isha", 0, "", mt = 125 * min)
        // p.te is 125 min. At 61 s before it, the text reads 2 min, and at the instant itself it
        // reads 1 min, so this count does not reach 0 min.
        assertEquals("dans 2 min", Calcul.dans(d(), p, p.te - 61_000))
        assertEquals("dans 1 min", Calcul.dans(d(), p, p.te))
        // At 0, the 125 min left read as 2 h 05, placed in the {d} slot of the dans text.
        assertEquals("in 2 h 05", Calcul.dans(d(txt = """{"dans":"in {d}"}"""), p, 0))
        assertEquals("Chourouk", Calcul.nomCourt(d(txt = """{"lever":"Chourouk"}"""), j.prieres[1]))
        assertEquals("Asr", Calcul.nomCourt(d(txt = """{"lever":"Chourouk"}"""), j.prieres[3]))
    }

    @Test
    fun nuit() {
        fun jour(f: Long, m: Long) = Jour("", listOf(Priere("fajr", "Fajr", f, "F$f"), Priere("maghrib", "Maghrib", m, "")))
        val jours = arrayOf(jour(0, 100), jour(400, 1000), jour(1300, 1900))
        // The night runs from maghrib at 100 to the next fajr at 400, so tiers is 100 + 2/3 × 300
        // = 300. heure is taken from the result itself, and the last field is the next day's fajr
        // heure text.
        assertEquals(Nuit(100, 300, 400, Calcul.nuit(d(*jours), 0)!!.heure, "F400"), Calcul.nuit(d(*jours), 0))
        // La première nuit est finie : la suivante.
        assertEquals(1200L, Calcul.nuit(d(*jours), 400)!!.tiers)
        assertNull(Calcul.nuit(d(*jours), 1300))
        assertNull(Calcul.nuit(d(jours[0]), 0))
    }

    @Test
    fun rappelEtVerset() {
        val brut = JSONObject("""{"rappel":{"titre":"Rappel","l":[{"ar":"a0","s":"s0","r":"r0"},{"ar":""},{"ar":"a2"}]},
            "verset":{"l":[{"ar":"v0","r":"2:255"},{"ar":"v1"}]}}""")
        // Day 1 picks entry 0. Entry 1, picked on day 2, has an empty ar and gives null instead of
        // moving on. Day 3 picks entry 2.
        assertEquals(Rappel("Rappel", "a0", "s0", "r0", "rappel_jour"), RappelDuJour.duJour(brut, le(1)))
        assertNull(RappelDuJour.duJour(brut, le(2)))
        assertEquals("a2", RappelDuJour.duJour(brut, le(3))!!.ar)
        assertNull(RappelDuJour.duJour(JSONObject("""{"rappel":{"l":[]}}"""), le(1)))
        assertEquals(-1, RappelDuJour.indice(le(1), 0))
        // The index is the day of the year, counted from 0, modulo the list size: day 32 gives 31
        // % 7. An empty list gives -1.
        assertEquals(31 % 7, RappelDuJour.indice(le(1, Calendar.FEBRUARY), 7))
        assertEquals("v1", Nouveaux.versetDuJour(brut, le(2))!!.ar)
    }

    @Test
    fun jeune() {
        val auj = Horaires.dateJour(le(10))
        val brut = JSONObject().put("jeune", JSONArray()
            .put(JSONObject("""{"d":"${Horaires.dateJour(le(9))}","f":1,"m":2}"""))
            .put(JSONObject("""{"d":"$auj","f":100,"m":50}"""))
            .put(JSONObject("""{"d":"$auj","m":50}"""))
            .put(JSONObject("""{"d":"$auj","j":"Jeu","f":100,"fh":"06:00","m":200,"mh":"17:00"}"""))
            .put(JSONObject("""{"d":"${Horaires.dateJour(le(11))}","f":300,"m":400}""")))
        val l = Nouveaux.joursJeune(brut, le(10))
        // Of the three entries for the day, only the complete one with fajr before maghrib is
        // kept, ahead of the next day's entry. The previous day is dropped.
        assertEquals(listOf(Nouveaux.JourJeune(auj, "Jeu", 100, "06:00", 200, "17:00")), l.take(1))
        assertEquals(2, l.size)
        assertEquals("fajr" to 100L, Nouveaux.prochainJeune(l, 50))
        // At exactly 100 fajr is past, so maghrib at 200 comes next. At 200, the next day's fajr
        // follows.
        assertEquals("maghrib" to 200L, Nouveaux.prochainJeune(l, 100))
        assertEquals("fajr" to 300L, Nouveaux.prochainJeune(l, 200))
        assertNull(Nouveaux.prochainJeune(l, 400))
        // 52,950,000 ms is 14 h 42.5 min, which is shown rounded to 43.
        assertEquals("14 h 43", Nouveaux.duree(null, 52_950_000))
        assertEquals("0 h 05", Nouveaux.duree(null, 5 * min))
    }

    @Test
    fun ilYa() {
        // Negative ages and ages under a minute read à l'instant. 119 min reads 1 h, so only whole
        // hours count. 30 h reads hier.
        assertEquals(listOf("à l'instant", "à l'instant", "il y a 5 min", "il y a 1 h", "hier", "il y a 3 jours"),
            listOf(-5 * min, 59_000, 5 * min, 119 * min, 30 * 60 * min, 3 * 1440 * min).map { Nouveaux.ilYa(null, it) })
        assertEquals("vor 2 h", Nouveaux.ilYa(d(brut = """{"txt3":{"il_y_a":"vor {d}"}}"""), 120 * min))
    }

    @Test
    fun horaires() {
        // 90,001 ms rounds up to 2 minutes, a negative span shows zero, and 1500 min shows 25:00
        // without wrapping at 24.
        assertEquals("00:02", Horaires.rebours(90_001))
        assertEquals("00:00", Horaires.rebours(-5))
        assertEquals("25:00", Horaires.rebours(1500 * min))
        // A city already in the mosque name, matched regardless of case, is not repeated.
        // Otherwise it is appended after " - ".
        assertEquals("Grande Mosquée de Lyon", Horaires.lieu(ctx, d(brut = """{"mosquee":"Grande Mosquée de Lyon","mosqueeVille":"lyon"}""")))
        assertEquals("Mosquée Bilal - Lyon", Horaires.lieu(ctx, d(brut = """{"mosquee":"Mosquée Bilal","mosqueeVille":"Lyon"}""")))
        assertEquals("Lyon", Horaires.lieu(ctx, d()))
        assertEquals("IxleLin", Horaires.lieu(ctx, Donnees("", JSONObject(), emptyList())))
        val hij = d(brut = """{"hij":[{"d":"2027-01-01","txt":""},{"d":"2027-01-01","txt":"22 Rajab"}]}""")
        // The first entry for the date has an empty txt, so it is skipped for the second one.
        assertEquals("22 Rajab", Horaires.hijri(hij, "2027-01-01")!!.optString("txt"))
        assertNull(Horaires.hijri(hij, "2027-01-02"))
    }

    @Test
    fun choisirAvantAndroid12() {
        val am = AppWidgetManager.getInstance(ctx)
        val id = Hote.poser(WidgetBande::class.java, R.layout.widget_bande)
        val tailles = listOf(SizeF(180f, 40f), SizeF(180f, 74f)).map { t ->
            t to { RemoteViews(ctx.packageName, if (t.height < 50) R.layout.widget_petit else R.layout.widget_bande) }
        }
        // SDK 30 makes choisir size the widget from its options, namely the minimum width and the
        // maximum height.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try {
            fun taille(w: Int, h: Int): Int {
                am.updateAppWidgetOptions(id, Bundle().apply {
                    putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, w); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, h)
                })
                return Horaires.choisir(am, id, tailles).layoutId
            }
            // A height of 60 is below the larger size's 74, so the 40-high layout is chosen. A
            // size of 100 by 30 fits neither entry and still gets the 40-high layout. With no size
            // at all (0, 0), the larger layout is used.
            assertEquals(R.layout.widget_petit, taille(180, 60))
            assertEquals(R.layout.widget_bande, taille(200, 80))
            assertEquals(R.layout.widget_petit, taille(100, 30))
            assertEquals(R.layout.widget_bande, taille(0, 0))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }
}
