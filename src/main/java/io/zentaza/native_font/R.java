package io.zentaza.native_font;

public final class R {
    private R() {
    }
}
