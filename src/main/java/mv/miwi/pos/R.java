package mv.miwi.pos;

public final class R {
    private R() {
        // Utility holder for R fields only.
    }

    public static final class color {
        private color() {
            // Utility holder for R fields only.
        }

        public static int pos_background = 2131034179;
        public static int pos_brand = 2131034180;
    }

    public static final class mipmap {
        private mipmap() {
            // Utility holder for R fields only.
        }

        public static int ic_launcher = 2131492864;
    }

    public static final class string {
        private string() {
            // Utility holder for R fields only.
        }

        public static int app_name = 2131558428;
    }

    public static final class style {
        private style() {
            // Utility holder for R fields only.
        }

        public static int Theme_MiwiPos = 2131624202;
    }

    public static final class xml {
        private xml() {
            // Utility holder for R fields only.
        }

        public static int network_security_config = 2131755008;
    }
}
