package com.soltelix.metin2;

public final class R {
    public static final class color {
        public static final int launcher_enamel = 0x7f010000;
    }

    public static final class drawable {
        public static final int soltelix_loading_fortress_v2 = 0x7f020000;
        public static final int soltelix_logo_cutout_v1 = 0x7f020001;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_foreground = 0x7f030001;
    }

    public static final class style {
        public static final int SoltelixGameTheme = 0x7f040000;
    }
}
