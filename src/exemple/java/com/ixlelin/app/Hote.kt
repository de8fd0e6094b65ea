package com.ixlelin.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * La part de l'hôte Android sous Robolectric, pour le lancement d'exemple et les tests :
 * le paquet WebView, le lancement de MainActivity, les appels que la page poste au pont.
 */
object Hote {

    /** Lance MainActivity comme le lanceur, avec la route d'un widget s'il y en a une. */
    fun lancer(route: String? = null): ActivityController<MainActivity> {
        // Capacitor checks the WebView version, which Robolectric leaves unset.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "124.0.6367.0"
        })
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        // Same extra key that WidgetMaj.ouvrirApp sets, so this launch looks like a tap on a
        // widget.
        if (route != null) intent.putExtra("ixlelin_route", route)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Poste un message de la page (une ligne JSON) au pont « androidBridge » et rend la réponse. */
    fun poster(activite: MainActivity, message: String): String? {
        val bridge = activite.bridge
        val vue = shadowOf(bridge.webView)
        // The reply is matched by this callbackId. A message without one gives an empty id, so any
        // reply holding "callbackId":"" would match.
        val id = JSONObject(message).optString("callbackId")
        (vue.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message)
        // Gives up after 10 s and returns null, which appeler turns into an error.
        val fin = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < fin) {
            // Plugin methods run on the "CapacitorPlugins" thread; their reply is posted to the main looper.
            val fait = CountDownLatch(1)
            // This is a no-op queued behind the posted call. Once it runs, the plugin method has
            // returned, or 5 s have passed.
            bridge.execute { fait.countDown() }
            fait.await(5, TimeUnit.SECONDS)
            // Runs the reply that the plugin posted to the main looper, so that it reaches
            // lastEvaluatedJavascript.
            shadowOf(Looper.getMainLooper()).idle()
            val js = vue.lastEvaluatedJavascript
            // Only the reply to this call counts. A leftover reply to an earlier call is ignored
            // and the loop keeps waiting.
            if (js != null && js.contains("\"callbackId\":\"$id\"")) return js
            Thread.sleep(20)
        }
        return null
    }

    /** Appelle une méthode du plugin IxleLin comme la page ; rend la réponse (success, data, error). */
    fun appeler(activite: MainActivity, methode: String, options: JSONObject = JSONObject()): JSONObject {
        // The method name plus nanoTime keeps ids distinct between calls, so an earlier reply is
        // not taken for this one.
        val message = JSONObject().put("type", "message").put("callbackId", methode + System.nanoTime())
            .put("pluginId", "IxleLin").put("methodName", methode).put("options", options)
        val js = poster(activite, message.toString()) ?: error("pas de réponse à $methode")
        // The reply is a fromNative(...) call. The JSON result is the text between the first
        // "fromNative(" and the last ")".
        return JSONObject(js.substringAfter("fromNative(").substringBeforeLast(")"))
    }

    /** Pose un widget, comme l'utilisateur sur l'écran d'accueil ; rend son id. */
    fun poser(c: Class<out AppWidgetProvider>, layout: Int): Int =
        shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).createWidget(c, layout)

    /** Ce que montre le widget posé : ses textes visibles. */
    fun montre(id: Int): List<String> =
        textes(shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id))

    /** Les textes visibles d'une vue, dans l'ordre. */
    fun textes(v: View): List<String> = when {
        // A view that is not visible hides its whole subtree, so its children are skipped.
        v.visibility != View.VISIBLE -> emptyList()
        // Empty texts are dropped, so blank placeholders don't count as shown.
        v is TextView -> listOf(v.text.toString()).filter { it.isNotEmpty() }
        v is ViewGroup -> (0 until v.childCount).flatMap { textes(v.getChildAt(it)) }
        else -> emptyList()
    }
}
