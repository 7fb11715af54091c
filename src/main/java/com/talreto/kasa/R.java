package com.talreto.kasa;

/**
 * Kaynak kodların R referanslarını karşılamak için yardımcı R sınıfı.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f010000;
        private drawable() {}
    }
}
