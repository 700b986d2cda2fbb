/*
 * Installs an APK file as an update of the calling app's own package through a PackageInstaller
 * session on a background thread. Progress is reported only through the volatile estado string,
 * which callers poll. instalar sets "instalando", streams the file into the session and commits it
 * with a broadcast PendingIntent aimed at Resultado. Resultado later sets "confirmar" or an
 * "error:" value, or reopens the app on success. puedeInstalar and pedirPermiso cover the
 * unknown-sources permission on Android 8.0 and later, and limpiar resets the state to empty.
 */
package com.pelrizo.instalador;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Instala el APK en segundo plano usando PackageInstaller. */
public final class Instalador {

    /** Estado observable: "" sin actividad, "instalando", "confirmar" o "error:mensaje". */
    static volatile String estado = "";

    private Instalador() {}

    public static String estado() {
        return estado;
    }

    public static void limpiar() {
        estado = "";
    }

    /**
     * Below Android 8.0 there is no per-app unknown-sources permission to check, so true is
     * returned there.
     */
    public static boolean puedeInstalar(Activity act) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || act.getPackageManager().canRequestPackageInstalls();
    }

    public static void pedirPermiso(Activity act) {
        act.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + act.getPackageName())));
    }

    public static void instalar(final Activity act, final String rutaApk) {
        // Set before the thread starts, so a poll right after this call already sees "instalando"
        // instead of the previous state.
        estado = "instalando";
        new Thread(new Runnable() {
            public void run() {
                PackageInstaller.Session sesion = null;
                try {
                    File apk = new File(rutaApk);
                    PackageInstaller inst = act.getPackageManager().getPackageInstaller();
                    PackageInstaller.SessionParams params =
                            new PackageInstaller.SessionParams(
                                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    // Ties the session to this app's own package, so the APK must carry the same
                    // package name or the commit fails.
                    params.setAppPackageName(act.getPackageName());
                    params.setSize(apk.length());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // On Android 12 and later this asks to install without a confirmation
                        // prompt; if the system still needs one, Resultado receives
                        // STATUS_PENDING_USER_ACTION.
                        params.setRequireUserAction(
                                PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        params.setRequestUpdateOwnership(true);
                    }
                    int id = inst.createSession(params);
                    sesion = inst.openSession(id);
                    // Copies the file in 64 KiB chunks; fsync flushes the written bytes to the
                    // session before the stream closes and commit runs.
                    try (InputStream in = new FileInputStream(apk);
                         OutputStream out = sesion.openWrite("juego", 0, apk.length())) {
                        byte[] buf = new byte[65536];
                        int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                        sesion.fsync(out);
                    }
                    Intent resultado = new Intent(act, Resultado.class);
                    // Android 12 y posteriores exigen declarar la mutabilidad del PendingIntent.
                    int mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.FLAG_MUTABLE : 0;
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT | mutable;
                    // Using the session id as request code gives each session its own
                    // PendingIntent instead of updating an earlier one, and FLAG_MUTABLE lets the
                    // installer fill in the status extras that Resultado reads.
                    PendingIntent pi = PendingIntent.getBroadcast(act, id, resultado, flags);
                    sesion.commit(pi.getIntentSender());
                    sesion.close();
                } catch (Exception e) {
                    // Abandona la sesión a medias para liberar sus datos.
                    if (sesion != null) sesion.abandon();
                    // getMessage can be null, which yields "error:null".
                    estado = "error:" + e.getMessage();
                }
            }
        }).start();
    }

    /** Abre el juego instalado. */
    static void abrirJuego(Context contexto) {
        PackageManager manager = contexto.getPackageManager();
        Intent arranque = manager.getLaunchIntentForPackage(contexto.getPackageName());
        // Without a launcher entry there is nothing to open, so it returns silently.
        if (arranque == null) return;

        arranque.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            contexto.startActivity(arranque);
        } catch (Exception ignorada) {
        }
    }
}
