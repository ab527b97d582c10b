package ch.gilde.app;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {}
    }

    public static final class color {
        public static int icon_background = 0x7f050044;

        private color() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f100000;

        private xml() {}
    }

    public static final class drawable {
        public static int ic_delete_24dp = 0x7f070069;
        public static int gilde_logo = 0x7f07006b;
        public static int gilde_crown = 0x7f07006a;
        public static int onboarding_seehus = 0x7f0700a1;
        public static int icon_foreground = 0x7f07007c;
        public static int magazin_2023_cover = 0x7f07007d;
        public static int magazin_2024_cover = 0x7f07007e;
        public static int magazin_2025_cover = 0x7f07007f;
        public static int magazin_2026_cover = 0x7f070080;
        public static int guide_2019_cover = 0x7f07006e;
        public static int guide_2020_cover = 0x7f07006f;
        public static int guide_2021_cover = 0x7f070070;
        public static int guide_2022_cover = 0x7f070071;
        public static int guide_2023_cover = 0x7f070072;
        public static int guide_2024_cover = 0x7f070073;
        public static int guide_2025_cover = 0x7f070074;
        public static int guide_2026_cover = 0x7f070075;

        private drawable() {}
    }
}
