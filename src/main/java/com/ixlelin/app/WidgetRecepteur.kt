package com.ixlelin.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Réveil com.ixlelin.app.WIDGET_TIC : vérifie l'icône, puis rafraîchit les widgets. */
class WidgetRecepteur : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Each tick also runs toutMettreAJour, which schedules the next tick.
        IconeApp.verifier(ctx)
        WidgetMaj.toutMettreAJour(ctx)
    }
}
