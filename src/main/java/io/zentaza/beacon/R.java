package io.zentaza.beacon;

public final class R {
    private R() {
    }
}
