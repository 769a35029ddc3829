package com.example.com.migration.lib;

public final class R {
	
    public static final class string {
        public static final int download=0x7f050000;
        public static final int cancel=0x7f050001;
        public static final int attention=0x7f050002;
    }
    
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
    
    public static final class drawable {
        public static final int ic_launcher=0x7f02002e;
    }
}
