package no.obvaza.radiojunkie;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int kawaii_side = 2131034199;
        public static int kawaii_top = 2131034200;
        public static int lofi_side = 2131034201;
        public static int lofi_top = 2131034202;
        public static int punk_oi = 2131034292;
        public static int punk_side = 2131034293;
        public static int punk_top = 2131034294;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int oi_shout = 2131492864;

        private raw() {
        }
    }

    public static final class xml {
        public static int automotive_app_desc = 2131755008;

        private xml() {
        }
    }

    public static final class string {
        public static int app_name = 2131558401;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_RadioJunkie = 2131623983;

        private style() {
        }
    }
}
