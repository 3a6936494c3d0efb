package tech.sysavo.mikhmon;

public final class R {

    private R() {}

    public static final class string {
        public static int app_name = 0x7f070000;
        public static int titre_barre = 0x7f070002;
        public static int service_session = 0x7f070001;
        private string() {}
    }

    public static final class bool {
        public static int canal_play = 0x7f010000;
        private bool() {}
    }

    public static final class color {
        public static int noir = 0x7f020003;
        public static int cyan = 0x7f020001;
        public static int gris = 0x7f020002;
        public static int blanc = 0x7f020000;
        private color() {}
    }

    public static final class drawable {
        public static int splash = 0x7f030006;
        public static int logo_splash = 0x7f030003;
        public static int carte = 0x7f030000;
        public static int pilule_on = 0x7f030005;
        public static int pilule_off = 0x7f030004;
        public static int champ = 0x7f030001;
        public static int logo_complet = 0x7f030002;
        private drawable() {}
    }

    public static final class id {
        public static int barre = 0x7f040001;
        public static int logo = 0x7f040002;
        public static int titre = 0x7f040003;
        public static int zone = 0x7f040005;
        public static int transfert = 0x7f040004;
        public static int ajouter = 0x7f040000;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f050000;
        private layout() {}
    }

    public static final class style {
        public static int Theme_Mikhmon = 0x7f080000;
        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f060000;
        private mipmap() {}
    }
}
