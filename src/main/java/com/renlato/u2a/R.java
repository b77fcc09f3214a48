package com.renlato.u2a;

public final class R {
    private R() {}
}
