/*
 * Robolectric tests of MainActivity startup, driven through Hote. They cover plugin and
 * notification channel setup, surviving a rotation and a relaunch, the widget route handed to the
 * page exactly once, back navigation that asks the page first, and the parsing of stored widget
 * data by WidgetDonnees.lire.
 */
package com.ixlelin.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DemarrageTest {

    @Test
    fun demarrage() {
        val c = Hote.lancer()
        val a = c.get()
        assertNotNull(a.bridge.getPlugin("IxleLin"))
        val nm = a.getSystemService(NotificationManager::class.java)
        // Exactly these three channel ids must exist after startup, so an extra or a missing
        // channel fails the set comparison.
        assertEquals(setOf("ixlelin_son", "ixlelin_vibration", "ixlelin_silencieux"),
            nm!!.notificationChannels.map { it.id }.toSet())
        // The page's WebView must report a text zoom of 100 percent once the activity is set up.
        assertEquals(100, a.bridge.webView.settings.textZoom)
        // Tourner l'écran garde l'activité et sa page ; l'appli fermée puis rouverte démarre encore.
        c.configurationChange(Configuration(a.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        // assertSame shows that the rotation did not recreate the activity, so the same bridge and
        // page are still in use.
        assertSame(a, c.get())
        c.pause().stop().destroy()
        // A second launch after destroy must still build a bridge.
        assertNotNull(Hote.lancer().get().bridge)
    }

    @Test
    fun routeDuWidget() {
        val c = Hote.lancer("coran|1|1")
        val a = c.get()
        assertEquals("coran|1|1", Hote.appeler(a, "routeWidget").getJSONObject("data").optString("route"))
        // The second call carries no route key, because WidgetRoute.prendre clears the route once
        // it has been handed over.
        assertFalse(Hote.appeler(a, "routeWidget").getJSONObject("data").has("route"))

        // A route arriving while the activity runs is pushed straight into the page by evaluating
        // a call to window.ixleLinRoute.
        c.newIntent(Intent().putExtra("ixlelin_route", "accueil"))
        val vue = shadowOf(a.bridge.webView)
        assertTrue(vue.lastEvaluatedJavascript.contains("window.ixleLinRoute('accueil')"))
        // The quote and parentheses fail WidgetRoute.valide, so no evaluated script carries this
        // route.
        c.newIntent(Intent().putExtra("ixlelin_route", "x');alert(1);('"))
        assertFalse(vue.lastEvaluatedJavascript.contains("alert"))

        // Un lancement sans route efface la route gardée.
        WidgetRoute.garder("rappel_jour")
        WidgetRoute.garder(null)
        assertNull(WidgetRoute.prendre())
    }

    @Test
    fun retour() {
        val a = Hote.lancer().get()
        val vue = shadowOf(a.bridge.webView)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(vue.lastEvaluatedJavascript.contains("window.ixleLinRetour"))
        // Answering true to the page's callback means the page handled back itself, so the task
        // stays in front. Answering null below lets the activity move the task to the back.
        vue.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(shadowOf(a).isTaskMovedToBack)
        a.onBackPressedDispatcher.onBackPressed()
        vue.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertTrue(shadowOf(a).isTaskMovedToBack)
    }

    @Test
    fun donneesLues() {
        val ctx = org.robolectric.RuntimeEnvironment.getApplication() as Context
        assertNull(WidgetDonnees.lire(ctx))
        WidgetDonnees.enregistrer(ctx, "[1]")
        // "[1]" is valid JSON but not an object, so brut gives null and lire gives null with it.
        assertNull(WidgetDonnees.lire(ctx))
        WidgetDonnees.enregistrer(ctx, """{"lieu":"Lyon","jours":[{"date":"2026-12-12","prieres":[
            {"cle":"fajr","nom":"Fajr","t":1000,"heure":"06:40","ih":"07:00","mt":1200},{"cle":"dhuhr"}]}]}""")
        val d = WidgetDonnees.lire(ctx)!!
        assertEquals("Lyon", d.lieu)
        assertEquals(0, d.txt.length())
        assertEquals("2026-12-12", d.jours.single().date)
        assertEquals(Priere("fajr", "Fajr", 1000, "06:40", ih = "07:00", mt = 1200), d.jours[0].prieres[0])
        // A prayer that has only cle gets empty strings and zero times from the opt defaults.
        assertEquals(Priere("dhuhr", "", 0, ""), d.jours[0].prieres[1])
        // brut keeps the whole parsed object alongside the parsed fields.
        assertEquals("Lyon", d.brut.optString("lieu"))
    }
}
