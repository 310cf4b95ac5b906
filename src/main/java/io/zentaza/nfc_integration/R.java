package io.zentaza.nfc_integration;

public final class R {
    private R() {
    }
}
