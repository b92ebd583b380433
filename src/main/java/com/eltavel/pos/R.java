package com.eltavel.pos;

/**
 * Resource ID constants referenced in our Java code.
 */
public final class R {

    private R() {}

    public static final class string {
        public static int app_name = 0x7f0c001c;
        public static int url = 0x7f0c0026;
        private string() {}
    }

    public static final class style {
        public static int Theme_EltaVel = 0x7f0d010a;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0f0000;
        private xml() {}
    }
}
