package io.zentaza.screenshot_prevention;

public final class R {
    private R() {
    }
}
