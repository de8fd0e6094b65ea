package com.ixlelin.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

/** Les widgets d'accueil : chaque mise à jour passe par WidgetMaj, qui les rafraîchit tous. */
abstract class WidgetBase : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, am: AppWidgetManager, ids: IntArray) {
        // The ids are ignored: every placed widget of every kind is redrawn together.
        WidgetMaj.toutMettreAJour(ctx)
    }

    // Avant Android 12, la taille choisie dépend des options du widget.
    override fun onAppWidgetOptionsChanged(ctx: Context, am: AppWidgetManager, id: Int, options: Bundle) {
        // A resize redraws too, so the layout for the new size gets picked.
        WidgetMaj.toutMettreAJour(ctx)
    }
}

class WidgetJeune : WidgetBase()
class WidgetLecture : WidgetBase()
class WidgetVerset : WidgetBase()
class WidgetRaccourcis : WidgetBase()
class WidgetPetit : WidgetBase()
class WidgetMoyen : WidgetBase()
class WidgetBande : WidgetBase()
class WidgetGrand : WidgetBase()
