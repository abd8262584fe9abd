package io.github.calnozo.snapshore;

public final class R {

    private R() {}

    public static final class color {
        public static int bg = 0x7f020002;
        public static int ic_launcher_background = 0x7f020005;
        public static int ink = 0x7f020006;

        private color() {}
    }

    public static final class drawable {
        public static int ic_alert = 0x7f040000;
        public static int ic_arrow = 0x7f040001;
        public static int ic_back = 0x7f040002;
        public static int ic_bell = 0x7f040003;
        public static int ic_calendar = 0x7f040004;
        public static int ic_camera = 0x7f04000b;
        public static int ic_check = 0x7f04000c;
        public static int ic_clock = 0x7f04000d;
        public static int ic_copy = 0x7f04000e;
        public static int ic_down = 0x7f04000f;
        public static int ic_download = 0x7f040010;
        public static int ic_fit = 0x7f040011;
        public static int ic_folder = 0x7f040012;
        public static int ic_gear = 0x7f040013;
        public static int ic_globe = 0x7f040014;
        public static int ic_hdd = 0x7f040015;
        public static int ic_heart = 0x7f040016;
        public static int ic_home = 0x7f040017;
        public static int ic_image = 0x7f040018;
        public static int ic_info = 0x7f040019;
        public static int ic_keyboard = 0x7f04001a;
        public static int ic_laptop = 0x7f04001b;
        public static int ic_laptopoff = 0x7f04001c;
        public static int ic_launcher_foreground = 0x7f04001d;
        public static int ic_layers = 0x7f04001e;
        public static int ic_left = 0x7f04001f;
        public static int ic_live = 0x7f040020;
        public static int ic_lock = 0x7f040021;
        public static int ic_media = 0x7f040022;
        public static int ic_minus = 0x7f040023;
        public static int ic_moon = 0x7f040024;
        public static int ic_notification = 0x7f040025;
        public static int ic_pause = 0x7f040026;
        public static int ic_phone = 0x7f040027;
        public static int ic_pin = 0x7f040028;
        public static int ic_play = 0x7f040029;
        public static int ic_plug = 0x7f04002a;
        public static int ic_plus = 0x7f04002b;
        public static int ic_refresh = 0x7f04002c;
        public static int ic_right = 0x7f04002d;
        public static int ic_search = 0x7f04002e;
        public static int ic_shield = 0x7f04002f;
        public static int ic_star = 0x7f040030;
        public static int ic_sun = 0x7f040031;
        public static int ic_transfer = 0x7f040032;
        public static int ic_trash = 0x7f040033;
        public static int ic_video = 0x7f040034;
        public static int ic_wifi = 0x7f040035;
        public static int ic_x = 0x7f040036;
        public static int snapshore_mark = 0x7f040044;
        public static int snapshore_wordmark = 0x7f040045;

        private drawable() {}
    }

    public static final class font {
        public static int instrument_serif_italic = 0x7f050000;
        public static int outfit_variable = 0x7f050001;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;

        private mipmap() {}
    }

    public static final class plurals {
        public static int delete_ask_confirm = 0x7f0a0000;
        public static int delete_ask_title = 0x7f0a0001;
        public static int hero_connected_safe = 0x7f0a0002;
        public static int hero_sent = 0x7f0a0003;
        public static int notify_delete_title = 0x7f0a0004;
        public static int notify_sent = 0x7f0a0005;

        private plurals() {}
    }

    public static final class string {
        public static int about = 0x7f0b0000;
        public static int about_body = 0x7f0b0001;
        public static int about_version = 0x7f0b0002;
        public static int access_body = 0x7f0b0003;
        public static int access_choose = 0x7f0b0004;
        public static int access_open_settings = 0x7f0b0005;
        public static int access_partial_body = 0x7f0b0006;
        public static int access_partial_title = 0x7f0b0007;
        public static int address_cable = 0x7f0b0008;
        public static int address_copied = 0x7f0b0009;
        public static int address_copy = 0x7f0b000a;
        public static int address_label = 0x7f0b000b;
        public static int address_none = 0x7f0b000c;
        public static int address_wifi = 0x7f0b000d;
        public static int app_name = 0x7f0b0011;
        public static int appearance = 0x7f0b0012;
        public static int cable_label = 0x7f0b0013;
        public static int cable_note = 0x7f0b0014;
        public static int cable_step1 = 0x7f0b0015;
        public static int cable_step2 = 0x7f0b0016;
        public static int cable_step3 = 0x7f0b0017;
        public static int cable_step4 = 0x7f0b0018;
        public static int cable_windows = 0x7f0b0019;
        public static int channel_delete = 0x7f0b0021;
        public static int channel_transfer = 0x7f0b0022;
        public static int code_hint = 0x7f0b0025;
        public static int code_label = 0x7f0b0026;
        public static int delete_ask_body = 0x7f0b0029;
        public static int delete_ask_day = 0x7f0b002a;
        public static int delete_ask_keep = 0x7f0b002b;
        public static int delete_ask_range = 0x7f0b002c;
        public static int delete_desc = 0x7f0b002d;
        public static int delete_from = 0x7f0b002e;
        public static int delete_from_laptop = 0x7f0b002f;
        public static int delete_label = 0x7f0b0030;
        public static int delete_unsupported_body = 0x7f0b0031;
        public static int delete_unsupported_title = 0x7f0b0032;
        public static int hero_caught_up = 0x7f0b0034;
        public static int hero_connected = 0x7f0b0035;
        public static int hero_connected_accent = 0x7f0b0036;
        public static int hero_connected_state = 0x7f0b0037;
        public static int hero_file_detail = 0x7f0b0038;
        public static int hero_offline = 0x7f0b0039;
        public static int hero_offline_accent = 0x7f0b003a;
        public static int hero_offline_eyebrow = 0x7f0b003b;
        public static int hero_offline_state = 0x7f0b003c;
        public static int hero_ready = 0x7f0b003d;
        public static int hero_safe = 0x7f0b003e;
        public static int hero_sending = 0x7f0b003f;
        public static int hero_speed = 0x7f0b0040;
        public static int hero_waiting = 0x7f0b0041;
        public static int hero_waiting_accent = 0x7f0b0042;
        public static int hero_waiting_state = 0x7f0b0043;
        public static int laptop_forget = 0x7f0b0046;
        public static int laptop_forget_body = 0x7f0b0047;
        public static int laptop_forget_cancel = 0x7f0b0048;
        public static int laptop_forget_title = 0x7f0b0049;
        public static int laptop_now = 0x7f0b004a;
        public static int laptop_paired = 0x7f0b004b;
        public static int laptops_body = 0x7f0b004c;
        public static int laptops_headline = 0x7f0b004d;
        public static int laptops_headline_accent = 0x7f0b004e;
        public static int laptops_none = 0x7f0b004f;
        public static int need_allow = 0x7f0b0093;
        public static int need_allowed = 0x7f0b0094;
        public static int need_media_desc = 0x7f0b0095;
        public static int need_media_title = 0x7f0b0096;
        public static int need_not_allowed = 0x7f0b0097;
        public static int need_notifications_desc = 0x7f0b0098;
        public static int need_notifications_title = 0x7f0b0099;
        public static int need_photos_desc = 0x7f0b009a;
        public static int need_photos_title = 0x7f0b009b;
        public static int need_some = 0x7f0b009c;
        public static int need_storage_desc = 0x7f0b009d;
        public static int need_storage_title = 0x7f0b009e;
        public static int notify_delete_body = 0x7f0b00a0;
        public static int notify_ready = 0x7f0b00a1;
        public static int notify_ready_body = 0x7f0b00a2;
        public static int notify_sending = 0x7f0b00a3;
        public static int pair_new = 0x7f0b00a4;
        public static int pair_new_body = 0x7f0b00a5;
        public static int pair_new_left = 0x7f0b00a6;
        public static int permissions = 0x7f0b00a7;
        public static int perms_continue = 0x7f0b00a8;
        public static int perms_eyebrow = 0x7f0b00a9;
        public static int perms_headline = 0x7f0b00aa;
        public static int perms_headline_accent = 0x7f0b00ab;
        public static int perms_headline_after = 0x7f0b00ac;
        public static int photo_not_body = 0x7f0b00ad;
        public static int photo_not_mark = 0x7f0b00ae;
        public static int photo_not_title = 0x7f0b00af;
        public static int photo_safe_body = 0x7f0b00b0;
        public static int photo_safe_mark = 0x7f0b00b1;
        public static int photo_safe_title = 0x7f0b00b2;
        public static int photo_size = 0x7f0b00b3;
        public static int photos_back = 0x7f0b00b4;
        public static int photos_empty = 0x7f0b00b5;
        public static int photos_filter_all = 0x7f0b00b6;
        public static int photos_filter_empty = 0x7f0b00b7;
        public static int photos_filter_not = 0x7f0b00b8;
        public static int photos_filter_safe = 0x7f0b00b9;
        public static int photos_free_hint = 0x7f0b00ba;
        public static int photos_headline = 0x7f0b00bb;
        public static int photos_headline_accent = 0x7f0b00bc;
        public static int photos_percent = 0x7f0b00bd;
        public static int photos_safe_summary = 0x7f0b00be;
        public static int screen_off = 0x7f0b00c1;
        public static int server_failed_body = 0x7f0b00c3;
        public static int server_failed_title = 0x7f0b00c4;
        public static int settings_headline = 0x7f0b00c5;
        public static int stat_not = 0x7f0b00c7;
        public static int stat_on_phone = 0x7f0b00c8;
        public static int stat_safe = 0x7f0b00c9;
        public static int tab_home = 0x7f0b00d0;
        public static int tab_laptops = 0x7f0b00d1;
        public static int tab_photos = 0x7f0b00d2;
        public static int tab_settings = 0x7f0b00d3;
        public static int tagline = 0x7f0b00d4;
        public static int theme_dark = 0x7f0b00d6;
        public static int theme_light = 0x7f0b00d7;
        public static int theme_system = 0x7f0b00d8;
        public static int welcome_body = 0x7f0b00db;
        public static int welcome_headline = 0x7f0b00dc;
        public static int welcome_headline_accent = 0x7f0b00dd;
        public static int welcome_start = 0x7f0b00de;

        private string() {}
    }

    public static final class style {
        public static int Theme_Snapshore = 0x7f0c0009;

        private style() {}
    }
}
