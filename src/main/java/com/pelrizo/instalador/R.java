package com.pelrizo.instalador;

public final class R {
    private R() {}
}
