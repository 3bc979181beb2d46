package com.garrinor.localfixture;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int mingrize_lotus = 0x7f010000;
        public static int practice_arrow_left = 0x7f010001;
        public static int practice_arrow_right = 0x7f010002;
        public static int practice_arrows_out = 0x7f010003;
        public static int practice_bell = 0x7f010004;
        public static int practice_book_open = 0x7f010005;
        public static int practice_caret_down = 0x7f010006;
        public static int practice_caret_left = 0x7f010007;
        public static int practice_caret_right = 0x7f010008;
        public static int practice_clock = 0x7f010009;
        public static int practice_day_night = 0x7f01000a;
        public static int practice_divination_wheel = 0x7f01000b;
        public static int practice_dots_three = 0x7f01000c;
        public static int practice_flower_lotus = 0x7f01000d;
        public static int practice_globe = 0x7f01000e;
        public static int practice_leaf = 0x7f01000f;
        public static int practice_magnifying_glass = 0x7f010010;
        public static int practice_notepad = 0x7f010011;
        public static int practice_open_arms = 0x7f010012;
        public static int practice_pause = 0x7f010013;
        public static int practice_play = 0x7f010014;
        public static int practice_plus_circle = 0x7f010015;
        public static int practice_praying_hands = 0x7f010016;
        public static int practice_record = 0x7f010017;
        public static int practice_seated_sacred = 0x7f010018;
        public static int practice_shield_check = 0x7f010019;
        public static int practice_star = 0x7f01001a;
        public static int practice_text_aa = 0x7f01001b;
        public static int practice_user = 0x7f01001c;
        public static int theme_arrows_clockwise = 0x7f01001d;
        public static int theme_circle_dashed = 0x7f01001e;
        public static int theme_drop = 0x7f01001f;
        public static int theme_flame = 0x7f010020;
        public static int theme_graduation_cap = 0x7f010021;
        public static int theme_hand_heart = 0x7f010022;
        public static int theme_heart = 0x7f010023;
        public static int theme_hourglass = 0x7f010024;
        public static int theme_lightbulb = 0x7f010025;
        public static int theme_mountains = 0x7f010026;
        public static int theme_plant = 0x7f010027;
        public static int theme_scales = 0x7f010028;
    public static int theme_seated_sacred_figure = 0x7f010029;
        public static int theme_share_network = 0x7f01002a;
        public static int theme_users = 0x7f01002b;
    }

    public static final class xml {
        private xml() {}
        public static int practice_backup_rules = 0x7f020000;
        public static int practice_data_extraction_rules = 0x7f020001;
    }
}
