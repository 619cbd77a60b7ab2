package be.beltavia.kitchenflow;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2130837508;

        private color() {}
    }

    public static final class drawable {
        public static int ic_minuterie = 2130968582;

        private drawable() {}
    }

    public static final class id {
        public static int heure_service = 2131034159;

        private id() {}
    }

    public static final class layout {
        public static int dialog_heure = 2131165185;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;

        private mipmap() {}
    }

    public static final class raw {
        public static int sonnerie = 2131296256;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131361793;

        private string() {}
    }

    public static final class style {
        public static int Theme_KitchenFlow = 2131427338;

        private style() {}
    }
}
