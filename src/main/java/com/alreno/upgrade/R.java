package com.alreno.upgrade;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int black = 0x7f050021;
        public static final int purple_200 = 0x7f0500be;
        public static final int purple_500 = 0x7f0500bf;
        public static final int purple_700 = 0x7f0500c0;
        public static final int teal_200 = 0x7f0500ce;
        public static final int teal_700 = 0x7f0500cf;
        public static final int upgrade_fail = 0x7f0500d4;
        public static final int upgrade_success = 0x7f0500d5;
        public static final int upgrading = 0x7f0500d6;
        public static final int white = 0x7f0500d7;
    }

    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher = 0x7f070066;
    }

    public static final class id {
        private id() {}

        public static final int about = 0x7f08000e;
        public static final int divider = 0x7f08008d;
        public static final int exit = 0x7f08009e;
        public static final int progressBar_upgrade = 0x7f080125;
        public static final int recyclerView_latest = 0x7f08012b;
        public static final int recyclerView_upgrading = 0x7f08012c;
        public static final int textView_app = 0x7f080184;
        public static final int textView_ip = 0x7f080185;
        public static final int textView_latest = 0x7f080186;
        public static final int textView_mac = 0x7f080187;
        public static final int textView_upgrade_again = 0x7f080188;
        public static final int textView_upgrade_state = 0x7f080189;
        public static final int textView_upgrading = 0x7f08018a;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_main = 0x7f0b001c;
        public static final int list_item_device = 0x7f0b002d;
    }

    public static final class menu {
        private menu() {}

        public static final int menu = 0x7f0c0000;
    }

    public static final class string {
        private string() {}

        public static final int about = 0x7f0e001b;
        public static final int app_name = 0x7f0e001c;
        public static final int devices_upgrading = 0x7f0e0025;
        public static final int directory_firmwares = 0x7f0e0026;
        public static final int display_device_app = 0x7f0e0027;
        public static final int display_device_ip = 0x7f0e0028;
        public static final int exit = 0x7f0e002a;
        public static final int file_app = 0x7f0e002e;
        public static final int latest_app_version = 0x7f0e0032;
        public static final int no_wifi = 0x7f0e006a;
        public static final int retry = 0x7f0e0070;
        public static final int title_device_latest = 0x7f0e0073;
        public static final int title_device_upgrading = 0x7f0e0074;
        public static final int upgrade_fail = 0x7f0e0075;
        public static final int upgrade_step_upgrading_app = 0x7f0e0076;
        public static final int upgrade_step_validating_app = 0x7f0e0077;
        public static final int upgrade_success = 0x7f0e0078;
        public static final int warning = 0x7f0e0079;
    }

    public static final class style {
        private style() {}

        public static final int Theme_AlrenoFirmwareUpgrader = 0x7f0f01a1;
    }
}
