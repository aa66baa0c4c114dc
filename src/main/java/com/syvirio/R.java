package com.syvirio;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int btnCancelScan = 2131034153;
        public static int zxing_barcode_scanner = 2131034204;
    }

    public static final class layout {
        private layout() {}

        public static int zxing_capture = 2131165194;
    }

    public static final class style {
        private style() {}

        public static int Theme_SyviRio = 2131361800;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131492864;
    }
}
