package io.zentaza.wallet_suppression;

public final class R {
    private R() {
    }
}
