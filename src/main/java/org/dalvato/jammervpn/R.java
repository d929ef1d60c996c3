package org.dalvato.jammervpn;

public final class R {
    private R() {}

    public static final class color {
        public static int jv_accent = 0x7f010000;
        public static int jv_accent2 = 0x7f010001;
        public static int jv_accent_border = 0x7f010002;
        public static int jv_accent_container = 0x7f010003;
        public static int jv_background = 0x7f010004;
        public static int jv_border = 0x7f010005;
        public static int jv_border_bright = 0x7f010006;
        public static int jv_card = 0x7f010007;
        public static int jv_err = 0x7f010008;
        public static int jv_err_border = 0x7f010009;
        public static int jv_err_container = 0x7f01000a;
        public static int jv_err_ghost_border = 0x7f01000b;
        public static int jv_err_ghost_text = 0x7f01000c;
        public static int jv_err_inline = 0x7f01000d;
        public static int jv_err_text = 0x7f01000e;
        public static int jv_field = 0x7f01000f;
        public static int jv_field_focus_fill = 0x7f010010;
        public static int jv_focus_fill = 0x7f010011;
        public static int jv_focus_ring = 0x7f010012;
        public static int jv_ok = 0x7f010013;
        public static int jv_ok_border = 0x7f010014;
        public static int jv_ok_container = 0x7f010015;
        public static int jv_ok_text = 0x7f010016;
        public static int jv_on_accent = 0x7f010017;
        public static int jv_surface_elevated = 0x7f010018;
        public static int jv_text_primary = 0x7f010019;
        public static int jv_text_secondary = 0x7f01001a;
        public static int jv_text_tertiary = 0x7f01001b;
        public static int jv_warn = 0x7f01001c;
        public static int jv_warn_border = 0x7f01001d;
        public static int jv_warn_container = 0x7f01001e;
        public static int jv_warn_text = 0x7f01001f;

        private color() {}
    }

    public static final class drawable {
        public static int ic_error_glyph = 0x7f020004;
        public static int ic_jammervpn_mark = 0x7f020005;
        public static int ic_launcher_background = 0x7f020006;
        public static int ic_launcher_foreground = 0x7f020007;
        public static int ic_launcher_monochrome = 0x7f020008;
        public static int ic_stat_shield = 0x7f020009;
        public static int ic_status_blocked = 0x7f02000a;
        public static int ic_status_checking = 0x7f02000b;
        public static int ic_status_consent = 0x7f02000c;
        public static int ic_status_not_protected = 0x7f02000d;
        public static int ic_status_paused = 0x7f02000e;
        public static int ic_status_revoked = 0x7f02000f;
        public static int ic_status_verified = 0x7f020010;
        public static int jammervpn_banner = 0x7f020011;
        public static int window_background = 0x7f020012;

        private drawable() {}
    }

    public static final class font {
        public static int inter = 0x7f030000;
        public static int inter_bold = 0x7f030001;
        public static int inter_medium = 0x7f030002;
        public static int inter_regular = 0x7f030003;
        public static int inter_semibold = 0x7f030004;
        public static int space_grotesk = 0x7f030005;
        public static int space_grotesk_bold = 0x7f030006;
        public static int space_grotesk_medium = 0x7f030007;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f040000;

        private mipmap() {}
    }

    public static final class style {
        public static int JammerVpn_Theme = 0x7f050000;

        private style() {}
    }
}
