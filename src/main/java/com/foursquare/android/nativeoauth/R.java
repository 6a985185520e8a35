package com.foursquare.android.nativeoauth;

public final class R {

    public static final class layout {
        public static final int loading =
                0x7f03005b;
    }

    public static final class string {
        public static final int loading =
                0x7f07021d;
    }

    public static final class id {
        public static final int frame =
                0x7f0e012f;
    }

}
