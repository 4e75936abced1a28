package com.zendevia.proxyapp;

/**
 * Resource ID table referenced via R.style.* / R.color.* / R.drawable.* / R.string.*.
 */
public final class R {

    public static final class style {
        public static final int AppTheme = 0x7f040000;
    }

    public static final class color {
        public static final int obsidian_bg = 0x7f010000;
        public static final int obsidian_panel = 0x7f010001;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f020000;
        public static final int ic_vpn_notif = 0x7f020001;
    }

    public static final class string {
        public static final int app_name = 0x7f030000;
        public static final int vpn_channel_name = 0x7f030002;
        public static final int vpn_channel_desc = 0x7f030001;
    }
}
