package com.gp.googlepay;

public final class R {

    private R() {
    }
}
