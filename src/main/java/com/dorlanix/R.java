package com.dorlanix;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 0x7f050000;

        private string() {
        }
    }

    public static final class layout {
        public static final int activity_web_view = 0x7f030000;

        private layout() {
        }
    }

    public static final class id {
        public static final int webview = 0x7f020000;

        private id() {
        }

    }

    public static final class drawable {
        public static final int app_icon = 0x7f010000;

        private drawable() {
        }

    }
}
