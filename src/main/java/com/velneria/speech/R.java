package com.velneria.speech;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_generation = 0x7f040006;
        public static int ic_speech = 0x7f040007;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Speech = 0x7f090009;
        public static int Theme_Speech_Base = 0x7f09000a;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 0x7f0b0000;
        public static int update_paths = 0x7f0b0001;
    }
}
