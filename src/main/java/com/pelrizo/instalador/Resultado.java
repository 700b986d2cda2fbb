/*
 * Receives the broadcast sent when an Instalador session is committed and turns its status into
 * one of three outcomes: reopening the app, launching the system confirmation screen, or an
 * "error:" value in Instalador.estado. On success estado is left unchanged.
 */
package com.pelrizo.instalador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/** Recibe el resultado de la instalación. */
public class Resultado extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A missing status extra is treated as STATUS_FAILURE.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // Tras instalar con éxito se vuelve a abrir el juego.
        if (status == PackageInstaller.STATUS_SUCCESS) Instalador.abrirJuego(ctx);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Instalador.estado = "confirmar";
                // The receiver context is not an activity, hence the NEW_TASK flag added above.
                ctx.startActivity(confirm);
            }
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            // Una cancelación no debe presentarse como un fallo técnico.
            if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
                Instalador.estado = "error:cancelada";
                return;
            }
            String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            // Without a message extra the numeric status is used, for example "error:1" for
            // STATUS_FAILURE.
            Instalador.estado = "error:" + (msg != null ? msg : status);
        }
    }
}
