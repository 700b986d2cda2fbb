package com.pelrizo.instalador;

import static com.pelrizo.instalador.InstaladorTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Ejemplo: hace de juego que se actualiza y de instalador del dispositivo; Robolectric hace de
 * dispositivo. Fuera de las pruebas: se ejecuta con -Dtest=Ejemplo.
 */
@RunWith(RobolectricTestRunner.class)
public class Ejemplo {

    private final Activity juego = Robolectric.buildActivity(Activity.class).setup().get();

    private void decir(String texto) {
        System.out.println(texto);
    }

    private String abierta() {
        return " -> " + shadowOf(juego).getNextStartedActivity().toUri(0);
    }

    @Test
    public void actualizar() throws Exception {
        if (!Instalador.puedeInstalar(juego)) {
            Instalador.pedirPermiso(juego);
            decir("Sin permiso" + abierta());
            // El usuario lo concede en esa pantalla.
            shadowOf(juego.getPackageManager()).setCanRequestPackageInstalls(true);
        }
        Instalador.instalar(juego, System.getProperty("apk", ""));
        decir("estado: " + Instalador.estado());
        int sesion = esperar(juego);
        if (sesion < 0) {
            decir("estado: " + Instalador.estado());
            return;
        }
        // El instalador pide confirmación; el usuario acepta y la instalación acaba bien.
        responder(juego, sesion, respuesta(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(
                Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
        decir("estado: " + Instalador.estado() + abierta());
        conLanzador(juego);
        responder(juego, sesion, respuesta(PackageInstaller.STATUS_SUCCESS));
        decir("Instalado" + abierta());

        String paquete = System.getProperty("paquete", "");
        for (String p : new String[] {juego.getPackageName(), paquete}) {
            decir("instalada " + p + ": " + com.pelrizo.juego.Instalador.instalada(juego, p));
        }
        com.pelrizo.juego.Instalador.abrirAjustes(juego, paquete);
        decir("Ajustes" + abierta());
    }
}
