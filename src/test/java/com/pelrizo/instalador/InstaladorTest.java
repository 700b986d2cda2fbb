/*
 * Robolectric tests for the installer side: the unknown-sources permission, starting an
 * installation, and how replies sent to Resultado become the estado() string and started
 * activities. The static helpers stand in for the device's package installer and are shared with
 * Ejemplo through a static import. A test must call instalar, then esperar to get the committed
 * session id, then responder to deliver each installer status through that session's
 * PendingIntent. Instalador.estado is static, so exitoAbreElJuego sets it directly to start from a
 * chosen state.
 */
package com.pelrizo.instalador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstaladorTest {

    private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();

    /** Espera a que la instalación en curso acabe; devuelve el id de la sesión confirmada, o -1. */
    static int esperar(Activity act) throws Exception {
        // Robolectric confirma la sesión con una respuesta vacía, que Resultado lee como fallo.
        for (int i = 0; i < 500 && Instalador.estado().equals("instalando"); i++) {
            // At most 500 rounds of 10 ms, about five seconds; each round idles the main looper so
            // work posted there can run and change estado.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<PackageInstaller.SessionInfo> sesiones =
                act.getPackageManager().getPackageInstaller().getAllSessions();
        if (sesiones.isEmpty()) return -1;
        // The last listed session is taken as the newest; if it has no PendingIntent the result is
        // -1, not an earlier session id.
        int id = sesiones.get(sesiones.size() - 1).getSessionId();
        // Solo una sesión confirmada tiene PendingIntent hacia Resultado.
        return respuestaA(act, id) != null ? id : -1;
    }

    static PendingIntent respuestaA(Activity act, int sesion) {
        // FLAG_NO_CREATE only looks up a PendingIntent already registered with request code sesion
        // and an Intent for Resultado, returning null when there is none.
        return PendingIntent.getBroadcast(act, sesion, new Intent(act, Resultado.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    }

    static String apk() throws Exception {
        // A four-byte temporary file with an .apk suffix, enough to give instalar an existing
        // path.
        return Files.write(Files.createTempFile("juego", ".apk"), new byte[4]).toString();
    }

    /** Envía la respuesta del instalador por el PendingIntent de la sesión, como el dispositivo. */
    static void responder(Activity act, int sesion, Intent extras) throws Exception {
        // The extras are filled into the Intent held by the PendingIntent; idling afterwards lets
        // Resultado run before the caller checks estado.
        respuestaA(act, sesion).send(act, 0, extras);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent respuesta(int status) {
        return new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status);
    }

    /** Da al paquete propio una actividad de inicio, como la tiene el juego. */
    static void conLanzador(Activity act) {
        ComponentName juego = new ComponentName(act.getPackageName(), "Juego");
        // MAIN plus LAUNCHER makes the activity a launch entry for the own package, which a
        // success reply needs before it opens the game.
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(act.getPackageManager()).addActivityIfNotPresent(juego);
        shadowOf(act.getPackageManager()).addIntentFilterForActivity(juego, f);
    }

    private Intent siguiente() {
        return shadowOf(act).getNextStartedActivity();
    }

    @Test
    public void permiso() {
        assertFalse(Instalador.puedeInstalar(act));
        Instalador.pedirPermiso(act);
        Intent i = siguiente();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
        assertEquals("package:" + act.getPackageName(), i.getDataString());
        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(Instalador.puedeInstalar(act));
    }

    @Test
    public void instalar() throws Exception {
        Instalador.instalar(act, apk());
        // estado is still instalando when instalar returns, so the work finishes later on the main
        // looper.
        assertEquals("instalando", Instalador.estado());
        int sesion = esperar(act);
        assertEquals(act.getPackageName(), act.getPackageManager().getPackageInstaller()
                .getSessionInfo(sesion).getAppPackageName());
        // La confirmación llegó a Resultado por el PendingIntent de la sesión.
        assertNotEquals("instalando", Instalador.estado());

        // A missing file yields an estado of error: followed by the path.
        Instalador.instalar(act, "/no/existe.apk");
        // La sesión fallida se abandona: la última sigue siendo la confirmada.
        assertEquals(sesion, esperar(act));
        assertTrue(Instalador.estado().startsWith("error:/no/existe.apk"));
        // limpiar resets estado to the empty string.
        Instalador.limpiar();
        assertEquals("", Instalador.estado());
    }

    @Test
    public void respuestas() throws Exception {
        Instalador.instalar(act, apk());
        int sesion = esperar(act);
        Intent confirmar = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        responder(act, sesion, respuesta(PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirmar));
        assertEquals("confirmar", Instalador.estado());
        Intent abierta = siguiente();
        assertEquals(confirmar.getAction(), abierta.getAction());
        // The confirmation Intent is started with exactly FLAG_ACTIVITY_NEW_TASK and no other flag
        // bits.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, abierta.getFlags());

        responder(act, sesion, respuesta(PackageInstaller.STATUS_FAILURE_ABORTED));
        assertEquals("error:cancelada", Instalador.estado());
        responder(act, sesion, respuesta(PackageInstaller.STATUS_FAILURE_STORAGE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "sin espacio"));
        assertEquals("error:sin espacio", Instalador.estado());
        responder(act, sesion, respuesta(PackageInstaller.STATUS_FAILURE_INVALID));
        // Without an aborted status or a message text, the error carries the numeric status code.
        assertEquals("error:" + PackageInstaller.STATUS_FAILURE_INVALID, Instalador.estado());
    }

    @Test
    public void exitoAbreElJuego() throws Exception {
        Instalador.instalar(act, apk());
        int sesion = esperar(act);
        Instalador.estado = "confirmar";
        responder(act, sesion, respuesta(PackageInstaller.STATUS_SUCCESS));
        // With no launcher activity, success starts nothing and leaves estado at confirmar.
        assertNull(siguiente());
        assertEquals("confirmar", Instalador.estado());

        conLanzador(act);
        responder(act, sesion, respuesta(PackageInstaller.STATUS_SUCCESS));
        Intent juego = siguiente();
        assertEquals("Juego", juego.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        // Masking checks that both flags are set while allowing others.
        assertEquals(flags, juego.getFlags() & flags);
    }
}
