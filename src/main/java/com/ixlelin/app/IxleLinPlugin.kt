/*
 * Gives the Capacitor web layer native Android actions under the plugin name IxleLin: choosing the
 * app icon, pushing widget data, reading a widget route, opening external links, setting the
 * wallpaper and saving a PNG to Pictures. On load it creates the notification channels and
 * schedules the icon check through IconeApp. Icon, widget and link calls work on the calling
 * thread. Wallpaper and image saving decode base64 through lireImage, then do the slow work on a
 * new thread that resolves or rejects the call itself. On Android 9 and earlier, saving first
 * passes through a permission request whose callback resumes the same write.
 */
package com.ixlelin.app

import android.Manifest
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.content.Intent
import android.net.Uri
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.io.FileOutputStream

/**
 * Pont JavaScript ↔ code natif Android.
 *
 *  - setIcone(nom, auto) : choisit l'icône de l'application.
 *  - majWidget(donnees) : enregistre les données du widget et le met à jour.
 *  - routeWidget() / ouvrirLien() : le reste.
 */
@CapacitorPlugin(
    name = "IxleLin",
    permissions = [
        Permission(
            alias = "galerie",
            strings = [Manifest.permission.WRITE_EXTERNAL_STORAGE]
        )
    ]
)
class IxleLinPlugin : Plugin() {

    /**
     * Runs when Capacitor loads the plugin, so the channels exist before anything posts a
     * notification.
     */
    override fun load() {
        Canaux.creer(context)
        IconeApp.programmer(context, System.currentTimeMillis())
    }

    /**
     * setIcone(nom, auto, maintenant) : mémorise le choix et replanifie la
     * vérification. Avec maintenant=true, l'icône est appliquée tout de suite.
     * Répond l'état de l'icône et { change }.
     */
    @PluginMethod
    fun setIcone(call: PluginCall) {
        val nom = call.getString("nom")
        // A null nom passes through to regler as null; only a non-null name outside IconeApp.NOMS
        // is refused.
        if (nom != null && nom !in IconeApp.NOMS) {
            call.reject("icône inconnue")
            return
        }
        // auto stays null when the call has no such key, so an omitted flag reaches regler
        // distinct from an explicit false.
        val auto = if (call.data.has("auto")) call.getBoolean("auto", false) else null
        IconeApp.regler(context, nom, auto)
        // A widget refresh failure is swallowed so that it cannot stop the icon request from being
        // answered.
        try { WidgetMaj.toutMettreAJour(context) } catch (_: Exception) {}

        val maintenant = System.currentTimeMillis()
        // change is false unless maintenant was true and appliquer reports a change; programmer
        // then runs with the same timestamp in both cases.
        val change = if (call.getBoolean("maintenant", false) == true)
            IconeApp.appliquer(context, maintenant, true) else false
        IconeApp.programmer(context, maintenant)

        val resultat = etatIcone()
        resultat.put("change", change)
        call.resolve(resultat)
    }

    /** getIcone() : l'icône choisie, le mode auto, l'icône active et celle voulue. */
    @PluginMethod
    fun getIcone(call: PluginCall) {
        call.resolve(etatIcone())
    }

    private fun etatIcone(): JSObject {
        val maintenant = System.currentTimeMillis()
        return JSObject().apply {
            put("nom", IconeApp.choisie(context))
            put("auto", IconeApp.auto(context))
            put("active", IconeApp.active(context))
            put("voulue", IconeApp.voulue(context, maintenant))
        }
    }

    @PluginMethod
    fun majWidget(call: PluginCall) {
        val donnees = call.getString("donnees")
        // Null, empty, or longer than 200 000 characters are all rejected with the same message;
        // this method passes the string on without parsing it.
        if (donnees.isNullOrEmpty() || donnees.length > 200_000) {
            call.reject("donnees manquantes")
            return
        }
        WidgetDonnees.enregistrer(context, donnees)
        WidgetMaj.toutMettreAJour(context)
        call.resolve()
    }

    @PluginMethod
    fun routeWidget(call: PluginCall) {
        val ret = JSObject()
        val route = WidgetRoute.prendre()
        // The route key is added only when prendre returns something, so JavaScript otherwise
        // receives an empty object.
        if (route != null) ret.put("route", route)
        call.resolve(ret)
    }

    /**
     * ouvrirLien : ouvre un lien externe (http, https, mailto, tel, geo, sms,
     * whatsapp) dans une autre application.
     */
    @PluginMethod
    fun ouvrirLien(call: PluginCall) {
        val url = call.getString("url")?.trim()
        if (url.isNullOrEmpty()) {
            call.reject("url manquante")
            return
        }
        // The scheme is lowercased for the check and in the intent (Android matches schemes
        // case-sensitively), so "HTTPS:" and "https:" are treated alike.
        val schema = Uri.parse(url).scheme?.lowercase()
        // A string with no scheme, such as "example", gives a null schema, which is not in the set
        // and is refused.
        if (schema !in setOf("http", "https", "mailto", "tel", "geo", "sms", "whatsapp")) {
            call.reject("lien non autorisé")
            return
        }
        val uri = Uri.parse(url).normalizeScheme()
        val intent = when (schema) {
            "mailto" -> Intent(Intent.ACTION_SENDTO, uri)
            else -> Intent(Intent.ACTION_VIEW, uri)
        }
        // NEW_TASK lets the target app open in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            activity.startActivity(intent)
            call.resolve()
        } catch (_: android.content.ActivityNotFoundException) {
            // mailto sans appli pour SENDTO : on retente avec VIEW.
            if (schema == "mailto") {
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    call.resolve()
                    return
                } catch (_: android.content.ActivityNotFoundException) {
                }
            }
            // Reached when no app takes the link, including a mailto that failed with both SENDTO
            // and VIEW.
            call.reject("aucune application pour ouvrir ce lien")
        }
    }

    /**
     * Décode l'image (base64) de l'appel, ou rejette l'appel et rend null.
     */
    private fun lireImage(call: PluginCall): ByteArray? {
        val image = call.getString("image")
        // The 60 000 000-character cap on the base64 text bounds the decoded array to about 45 MB,
        // since 4 characters decode to 3 bytes.
        if (image.isNullOrEmpty() || image.length > 60_000_000) {
            call.reject("image manquante")
            return null
        }
        return try {
            // Malformed base64 makes decode throw IllegalArgumentException, which becomes a
            // rejection plus null, so callers only need to return.
            Base64.decode(image, Base64.DEFAULT)
        } catch (_: IllegalArgumentException) {
            call.reject("image illisible")
            null
        }
    }

    /**
     * setFondEcran(image, ecran) : le fond d'écran du téléphone.
     * ecran : 'deux', 'accueil' ou 'verrou'.
     */
    @PluginMethod
    fun setFondEcran(call: PluginCall) {
        val octets = lireImage(call) ?: return
        // Any ecran other than "accueil" or "verrou" takes the else branch and sets both screens.
        val ecran = call.getString("ecran", "deux")
        // Decoding a large bitmap and setting it run off the calling thread; every outcome is
        // settled on the call from inside this thread.
        Thread {
            try {
                val gestionnaire = android.app.WallpaperManager.getInstance(context)
                if (!gestionnaire.isWallpaperSupported || !gestionnaire.isSetWallpaperAllowed) {
                    call.reject("fond d'écran non autorisé sur ce téléphone")
                    return@Thread
                }
                val photo = android.graphics.BitmapFactory.decodeByteArray(octets, 0, octets.size)
                if (photo == null) {
                    call.reject("image illisible")
                    return@Thread
                }
                val cible = when (ecran) {
                    "accueil" -> android.app.WallpaperManager.FLAG_SYSTEM
                    "verrou" -> android.app.WallpaperManager.FLAG_LOCK
                    else -> android.app.WallpaperManager.FLAG_SYSTEM or android.app.WallpaperManager.FLAG_LOCK
                }
                // A null crop hint uses the whole bitmap, true allows the wallpaper to be backed
                // up, and cible selects the home screen, the lock screen or both.
                gestionnaire.setBitmap(photo, null, true, cible)
                photo.recycle()
                call.resolve(JSObject().apply { put("ecran", ecran) })
            } catch (e: Exception) {
                call.reject("échec : ${e.message ?: e.javaClass.simpleName}")
            }
        }.start()
    }

    /**
     * enregistrerImage(image, nom) : écrit le PNG dans « Images/Al Djoud »
     * via MediaStore (Android 10+). Sur Android 9 et avant, l'écriture
     * directe dans le dossier public demande la permission « galerie ».
     */
    @PluginMethod
    fun enregistrerImage(call: PluginCall) {
        // Only writes below Android 10 go straight to the public folder and need the permission;
        // from Android 10 the MediaStore path below needs none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            getPermissionState("galerie") != PermissionState.GRANTED
        ) {
            // Capacitor keeps the call and hands it to galerieAutorisee once the user answers,
            // granted or not.
            requestPermissionForAlias("galerie", call, "galerieAutorisee")
            return
        }
        ecrireImage(call)
    }

    @PermissionCallback
    private fun galerieAutorisee(call: PluginCall) {
        if (getPermissionState("galerie") == PermissionState.GRANTED) {
            ecrireImage(call)
        } else {
            call.reject("permission refusée")
        }
    }

    private fun ecrireImage(call: PluginCall) {
        val octets = lireImage(call) ?: return
        // Every character other than a letter, digit, dot, underscore or dash becomes "_", and
        // ".png" is appended when missing. For example, "Mon image" becomes "Mon_image.png", and
        // "photo.PNG" becomes "photo.PNG.png" because the check is case-sensitive.
        val nom = (call.getString("nom") ?: "al-djoud.png").replace(Regex("[^A-Za-z0-9._-]"), "_")
            .let { if (it.endsWith(".png")) it else "$it.png" }

        Thread {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    val dossier = java.io.File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Al Djoud"
                    )
                    if (!dossier.exists() && !dossier.mkdirs()) {
                        call.reject("dossier impossible")
                        return@Thread
                    }
                    var fichier = java.io.File(dossier, nom)
                    // A picture already there is kept: the new one takes the next free "nom (n).png",
                    // as MediaStore names it from Android 10.
                    var n = 0
                    // Tries "nom (1).png", "nom (2).png" and so on until a free name is found; the
                    // pre-increment makes numbering start at 1.
                    while (fichier.exists()) fichier = java.io.File(dossier, nom.removeSuffix(".png") + " (${++n}).png")
                    FileOutputStream(fichier).use { it.write(octets) }
                    // The scan makes the new file appear in gallery apps; the null callback means
                    // the call resolves without waiting for the scan.
                    android.media.MediaScannerConnection.scanFile(
                        context, arrayOf(fichier.absolutePath), arrayOf("image/png"), null
                    )
                    call.resolve(JSObject().apply { put("chemin", fichier.absolutePath) })
                    return@Thread
                }

                val resolver = context.contentResolver
                val valeurs = android.content.ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, nom)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Al Djoud")
                    // IS_PENDING = 1 hides the entry from other apps while the bytes are written;
                    // it is reset to 0 only after a successful write.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, valeurs)
                if (uri == null) {
                    call.reject("enregistrement impossible")
                    return@Thread
                }
                try {
                    resolver.openOutputStream(uri)?.use { it.write(octets) }
                        ?: throw IllegalStateException("flux indisponible")
                    valeurs.clear()
                    valeurs.put(MediaStore.Images.Media.IS_PENDING, 0)
                    resolver.update(uri, valeurs, null, null)
                } catch (e: Exception) {
                    // Deletes the pending row so a failed write leaves no empty picture, then
                    // rethrows to the outer catch, which rejects the call.
                    resolver.delete(uri, null, null)
                    throw e
                }
                call.resolve(JSObject().apply { put("uri", uri.toString()) })
            } catch (e: Exception) {
                call.reject("échec : ${e.message ?: e.javaClass.simpleName}")
            }
        }.start()
    }
}
