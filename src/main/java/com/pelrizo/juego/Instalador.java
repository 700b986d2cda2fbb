package com.pelrizo.juego;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/** Consulta si un paquete está instalado y abre sus ajustes. */
public class Instalador {

    /** Verdadero solo cuando getPackageInfo confirma el paquete instalado. */
    public static boolean instalada(Activity act, String pkg) {
        try {
            // Throws when the package is not installed; any exception counts as not installed.
            act.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Abre la pantalla de detalles de la aplicación en ajustes. */
    public static void abrirAjustes(Activity act, String pkg) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + pkg));
        // Opens in its own task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        act.startActivity(i);
    }

}
