package com.ixlelin.app;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enregistrer le plugin natif avant super.onCreate.
        registerPlugin(IxleLinPlugin.class);

        // Widget : capter la route transmise au lancement
        // (uniquement si aucune instance précédente n'est restaurée).
        if (savedInstanceState == null) {
            // Stored only on a fresh launch so that restoring after a configuration change doesn't
            // replay an old route.
            WidgetRoute.garder(
                getIntent() != null ? getIntent().getStringExtra("ixlelin_route") : null);
        }
        super.onCreate(savedInstanceState);
        // Canaux de notification.
        Canaux.creer(this);
        // The bridge or its WebView can be absent, so each use is null-checked.
        WebView wvTaille = getBridge() != null ? getBridge().getWebView() : null;
        if (wvTaille != null) {
            // Ignorer le réglage « Taille de police » de l'OS : le WebView
            // garde la maquette à 100 %.
            wvTaille.getSettings().setTextZoom(100);
        }
        // Bouton « retour » : la page garde la main si elle le traite ;
        // sinon, retour à l'OS (moveTaskToBack).
        OnBackPressedCallback derriere = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView wv = getBridge() != null ? getBridge().getWebView() : null;
                if (wv == null) {
                    moveTaskToBack(true);
                    return;
                }
                // The result arrives asynchronously as a JSON-encoded string, so only a literal
                // true keeps the app open; false, null or a thrown error sends the task to the
                // background.
                wv.evaluateJavascript(
                    "(function(){try{return !!(window.ixleLinRetour&&window.ixleLinRetour());}catch(e){return false;}})()",
                    valeur -> { if (!"true".equals(valeur)) moveTaskToBack(true); }
                );
            }
        };
        // Bound to this activity's lifecycle and always enabled, so the system back action never
        // finishes the activity directly.
        getOnBackPressedDispatcher().addCallback(this, derriere);
    }

    // Icône dynamique : suivre le passage au premier plan ; à l'arrêt,
    // vérifier l'icône à l'heure courante.
    @Override
    public void onStart() {
        super.onStart();
        IconeApp.INSTANCE.setAuPremierPlan(true);
    }

    @Override
    public void onStop() {
        // The flag is cleared before the check so the icon is verified in the background state.
        IconeApp.INSTANCE.setAuPremierPlan(false);
        IconeApp.INSTANCE.verifier(getApplicationContext(), System.currentTimeMillis());
        super.onStop();
    }

    // Relance d'une appli déjà ouverte : la route validée est injectée dans
    // la page active, ou gardée si le WebView n'est pas disponible.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A null or rejected route is ignored.
        String route = WidgetRoute.valide(intent != null ? intent.getStringExtra("ixlelin_route") : null);
        if (route == null) return;
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv == null) {
            // With no WebView yet, the route is kept to be used later instead of being lost.
            WidgetRoute.garder(route);
            return;
        }
        wv.evaluateJavascript(
            "(function(){try{if(window.ixleLinRoute){window.ixleLinRoute('" + route + "');}}catch(e){}})()",
            null
        );
    }
}
