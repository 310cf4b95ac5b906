package io.zentaza.tixsiphash.tixsiphash;

public final class R {
    private R() {
    }
}
