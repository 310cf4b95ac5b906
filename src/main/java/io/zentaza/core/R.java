package io.zentaza.core;

public final class R {
    private R() {
    }
}
