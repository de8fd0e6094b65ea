package com.ixlelin.app

/**
 * Route transmise par un widget (extra « ixlelin_route ») : validée, gardée au lancement,
 * puis remise une seule fois à la page par routeWidget().
 */
object WidgetRoute {

    // MainActivity puts the route inside a JS string, so only plain characters pass.
    private val SIMPLE = Regex("[A-Za-z0-9_|-]{1,64}")

    @Volatile private var gardee: String? = null

    /** La route si elle est simple (lettres, chiffres, '_', '-', '|', courte), sinon null. */
    @JvmStatic
    fun valide(route: String?): String? = route?.takeIf { SIMPLE.matches(it) }

    /** Garde la route valide ; un lancement sans route efface l'ancienne. */
    @JvmStatic
    fun garder(route: String?) {
        // An invalid route is stored as null, so it also clears the previous one.
        gardee = valide(route)
    }

    /** La route gardée, remise une fois puis oubliée. */
    @Synchronized
    fun prendre(): String? = gardee.also { gardee = null }
}
