package com.prirevo.app;

/**
 * Android resource IDs.
 */
public final class R {
    private R() {
    }

    public static final class string {
        public static int channel_name = 0x7f0c0009;
        public static int app_name = 0x7f0c0001;

        private string() {
        }
    }

    public static final class drawable {
        public static int ic_notification = 0x7f07001c;
        public static int ic_launcher = 0x7f07001b;

        private drawable() {
        }
    }

    public static final class style {
        public static int Theme_MailManager = 0x7f0d000a;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f0f0000;

        private xml() {
        }
    }
}
