package io.zentaza.system_uptime;

public final class R {
    private R() {
    }
}
