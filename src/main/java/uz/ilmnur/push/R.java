package uz.ilmnur.push;

public final class R {
    private R() {}

    public static final class raw {
        private raw() {}

        public static int message_ilmnur_voice = 0x7f090001;
        public static int voise_for_chess = 0x7f090002;
    }

    public static final class string {
        private string() {}

        public static int gcm_defaultSenderId = 0x7f0a0015;
        public static int google_api_key = 0x7f0a0016;
        public static int google_app_id = 0x7f0a0017;
        public static int google_storage_bucket = 0x7f0a0018;
        public static int project_id = 0x7f0a001b;
    }
}
