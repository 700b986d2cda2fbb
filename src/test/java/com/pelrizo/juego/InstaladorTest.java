/*
 * Robolectric tests for the game-side Instalador: instalada reports whether the package manager
 * knows a package name, and abrirAjustes opens the app details settings screen for a named
 * package.
 */
package com.pelrizo.juego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstaladorTest {

    private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void instalada() {
        assertTrue(Instalador.instalada(act, act.getPackageName()));
        assertFalse(Instalador.instalada(act, "com.pelrizo.otro"));
        // Registering the package in the shadow package manager flips instalada from false to
        // true.
        shadowOf(act.getPackageManager()).addPackage("com.pelrizo.otro");
        assertTrue(Instalador.instalada(act, "com.pelrizo.otro"));
    }

    @Test
    public void abrirAjustes() {
        Instalador.abrirAjustes(act, "com.pelrizo.otro");
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:com.pelrizo.otro", i.getDataString());
        // Only the NEW_TASK bit is required; other flags may be set.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
