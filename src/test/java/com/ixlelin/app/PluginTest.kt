/*
 * Robolectric tests of the IxleLin plugin methods and of the icon logic in IconeApp. The plugin
 * methods are called through Hote the way the page calls them. The icon logic reads the fajr and
 * isha times that WidgetDonnees stores, so each icon test first writes the data it needs with the
 * nuits helper. Other helpers read an icon alias's enabled state and encode a small PNG. Tests
 * that change Build.VERSION.SDK_INT restore it in finally, so later tests do not see the changed
 * value.
 */
package com.ixlelin.app

import android.Manifest
import android.app.AlarmManager
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PluginTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * One hour in milliseconds, the unit of the offsets below.
     */
    private val h = 3_600_000L

    // Fajr et isha aux instants donnés (ms), un jour par paire.
    private fun nuits(vararg fi: Long, veille: Long = 0) = JSONObject().put("veille", veille).put("jours", JSONArray(
        fi.toList().chunked(2).map { (f, i) -> JSONObject().put("prieres", JSONArray()
            .put(JSONObject().put("cle", "fajr").put("t", f)).put(JSONObject().put("cle", "isha").put("t", i))) }))
        .toString()

    /**
     * Reads the enabled state of the activity alias Icone_<nom>. COMPONENT_ENABLED_STATE_DEFAULT
     * means the alias was never switched.
     */
    private fun etatAlias(nom: String) =
        ctx.packageManager.getComponentEnabledSetting(ComponentName(ctx, "com.ixlelin.app.Icone_$nom"))

    /**
     * A 4×4 PNG encoded as base64 without line breaks, the form in which setFondEcran and
     * enregistrerImage receive images here.
     */
    private fun image(): String {
        val o = ByteArrayOutputStream()
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o)
        return Base64.encodeToString(o.toByteArray(), Base64.NO_WRAP)
    }

    @Test
    fun icone() {
        val a = Hote.lancer().get()
        val t = System.currentTimeMillis()
        // At t the last isha was an hour ago and the next fajr is five hours away. So the
        // automatic mode wants nuit, whichever icon is chosen.
        WidgetDonnees.enregistrer(ctx, nuits(t - 20 * h, t - h, t + 5 * h, t + 20 * h))
        val r = Hote.appeler(a, "setIcone", JSONObject("""{"nom":"vert","auto":true,"maintenant":true}"""))
        assertEquals("""{"nom":"vert","auto":true,"active":"nuit","voulue":"nuit","change":true}""", r.getJSONObject("data").toString())
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, etatAlias("nuit"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, etatAlias("ivoire"))
        // An unknown name is rejected with an error instead of a data object.
        assertEquals("icône inconnue", Hote.appeler(a, "setIcone", JSONObject("""{"nom":"rouge"}""")).getJSONObject("error").getString("message"))
        // Sans « auto », le mode automatique reste.
        val g = Hote.appeler(a, "setIcone", JSONObject("""{"nom":"or"}""")).getJSONObject("data")
        // or is stored as nom, while auto stays true and night still wins. change is false because
        // the nuit alias was already active.
        assertEquals(listOf("or", true, "nuit", "nuit", false), listOf("nom", "auto", "active", "voulue", "change").map { g.get(it) })
        assertEquals(g.toString().replace(""","change":false""", ""), Hote.appeler(a, "getIcone").getJSONObject("data").toString())
    }

    @Test
    fun etatNuitJour() {
        WidgetDonnees.enregistrer(ctx, nuits(5 * h, 20 * h, 29 * h, 44 * h))
        // The days are fajr at 5h with isha at 20h, then fajr at 29h with isha at 44h. At 2h it is
        // night until the 5h fajr. At 6h it is day until the 20h isha. At 21h it is night until
        // the 29h fajr.
        assertEquals(true to 5 * h, IconeApp.etat(ctx, 2 * h))
        assertEquals(false to 20 * h, IconeApp.etat(ctx, 6 * h))
        assertEquals(true to 29 * h, IconeApp.etat(ctx, 21 * h))
        // Tout est passé : cycle quotidien depuis les derniers isha et fajr.
        assertEquals(true to 53 * h, IconeApp.etat(ctx, 46 * h))
        assertEquals(false to 68 * h, IconeApp.etat(ctx, 56 * h))
        // La veille passe à la nuit.
        WidgetDonnees.enregistrer(ctx, nuits(5 * h, 20 * h, veille = 15 * h))
        // With veille at 15h, the instant 16h is already reported as night, with its next change
        // at 20h.
        assertEquals(true to 20 * h, IconeApp.etat(ctx, 16 * h))
        WidgetDonnees.enregistrer(ctx, "{}")
        // Without any prayer times, etat gives no state at all.
        assertNull(IconeApp.etat(ctx, 0))
    }

    @Test
    fun alarmeDeBascule() {
        val t = System.currentTimeMillis()
        WidgetDonnees.enregistrer(ctx, nuits(t - 20 * h, t + h, t + 5 * h, t + 20 * h))
        IconeApp.regler(ctx, "ivoire", true)
        IconeApp.auPremierPlan = false
        IconeApp.programmer(ctx, t)
        val alarme = shadowOf(ctx.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // The switch alarm is set 2000 ms after the coming isha at t + h.
        assertEquals(t + h + 2000, alarme.triggerAtTime)
        // Nothing has been switched yet, so the nuit alias is still in its default state.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, etatAlias("nuit"))
        // Le réveil arrive après l'isha : WidgetRecepteur bascule l'icône.
        WidgetDonnees.enregistrer(ctx, nuits(t - 20 * h, t - 1, t + 5 * h, t + 20 * h))
        // Sending the alarm's PendingIntent only queues the broadcast. Idling the main looper runs
        // it before the alias state is checked.
        alarme.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, etatAlias("nuit"))
    }

    @Test
    fun majWidget() {
        val a = Hote.lancer().get()
        // An empty donnees string fails the call and stores nothing.
        assertFalse(Hote.appeler(a, "majWidget", JSONObject().put("donnees", "")).getBoolean("success"))
        assertNull(WidgetDonnees.brut(ctx))
        Hote.appeler(a, "majWidget", JSONObject().put("donnees", """{"lieu":"Paris"}"""))
        assertEquals("Paris", WidgetDonnees.lire(ctx)!!.lieu)
    }

    @Test
    fun ouvrirLien() {
        val a = Hote.lancer().get()
        val actions = listOf("https://exemple.fr", "MAILTO:a@exemple.fr").map {
            Hote.appeler(a, "ouvrirLien", JSONObject().put("url", it))
            // nextStartedActivity takes the started intent off the queue, so each link is checked
            // against its own intent.
            shadowOf(a).nextStartedActivity.let { it.action to it.data!!.scheme }
        }
        // Le schéma part en minuscules : Android compare les schémas à la casse près.
        assertEquals(listOf(Intent.ACTION_VIEW to "https", Intent.ACTION_SENDTO to "mailto"), actions)
        assertEquals("lien non autorisé", Hote.appeler(a, "ouvrirLien", JSONObject().put("url", "javascript:alert(1)")).getJSONObject("error").getString("message"))
        // The refused link must not have started any activity.
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun fondEcran() {
        val a = Hote.lancer().get()
        val r = Hote.appeler(a, "setFondEcran", JSONObject().put("image", image()).put("ecran", "verrou"))
        assertEquals("verrou", r.getJSONObject("data").getString("ecran"))
        val wm = shadowOf(WallpaperManager.getInstance(ctx))
        // With ecran set to verrou, only the lock screen bitmap is set; the home screen bitmap
        // stays null.
        assertEquals(4, wm.getBitmap(WallpaperManager.FLAG_LOCK)!!.width)
        assertNull(wm.getBitmap(WallpaperManager.FLAG_SYSTEM))
        // Du base64 mal formé, puis des octets qui ne sont pas une image.
        for (i in listOf("=AAA", "aGVsbG8="))
            assertEquals("image illisible", Hote.appeler(a, "setFondEcran", JSONObject().put("image", i)).getJSONObject("error").getString("message"))
    }

    @Test
    fun enregistrerImage() {
        val a = Hote.lancer().get()
        val resolver = shadowOf(a.bridge.context.contentResolver)
        val ecrit = ByteArrayOutputStream()
        // Registers a stream for the uri returned by the first insert, which ends in 1, so the
        // bytes the plugin writes land in ecrit.
        resolver.registerOutputStream(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), ecrit)
        val png = image()
        val r = Hote.appeler(a, "enregistrerImage", JSONObject().put("image", png).put("nom", "mon image"))
        assertEquals("content://media/external/images/media/1", r.getJSONObject("data").getString("uri"))
        val v = resolver.insertStatements.single().contentValues
        // The space in nom becomes an underscore, and .png is appended.
        assertEquals("mon_image.png", v.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("Pictures/Al Djoud", v.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertEquals(png, Base64.encodeToString(ecrit.toByteArray(), Base64.NO_WRAP))
        // After writing, an update sets IS_PENDING back to 0, so MediaStore stops treating the
        // image as pending.
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING))
        // Avant Android 10, le fichier est écrit directement : une image déjà là, de même nom, est gardée.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // SDK_INT 28 sends enregistrerImage down its pre-Android 10 path, which relies on the
        // storage permission granted just above.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            val chemins = listOf(png, "AAAA").map {
                Hote.appeler(a, "enregistrerImage", JSONObject().put("image", it)).getJSONObject("data").getString("chemin")
            }
            // Both saves use the default name. The second gets a " (1)" suffix instead of
            // overwriting the first file, whose bytes are checked next.
            assertEquals(listOf("al-djoud.png", "al-djoud (1).png"), chemins.map { File(it).name })
            assertEquals(png, Base64.encodeToString(File(chemins[0]).readBytes(), Base64.NO_WRAP))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }
}
