package com.calratec.libspap;

public final class R
{
    private R() {/* Hidden constructor to prevent instantiation */}

    public static final class xml
    {
        private xml() {/* Hidden constructor to prevent instantiation */}
        public static final int device_filter = 2131099648;
    }
}
