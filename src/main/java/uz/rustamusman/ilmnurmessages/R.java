package uz.rustamusman.ilmnurmessages;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 0x7f040015;
        public static int presplash = 0x7f040022;
    }

    public static final class id {
        private id() {}

        public static int author = 0x7f05002a;
        public static int emptyText = 0x7f050036;
        public static int icon = 0x7f05003c;
        public static int projectList = 0x7f05004a;
        public static int title = 0x7f050060;
    }

    public static final class layout {
        private layout() {}

        public static int chooser_item = 0x7f070000;
        public static int main = 0x7f070002;
        public static int project_chooser = 0x7f070009;
        public static int project_empty = 0x7f07000a;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int icon = 0x7f080000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0a0001;
        public static int presplash_color = 0x7f0a0019;
        public static int private_version = 0x7f0a001a;
        public static int urlScheme = 0x7f0a001d;
    }

    public static final class style {
        private style() {}

        public static int KivySupportCutout = 0x7f0b0000;
    }
}
