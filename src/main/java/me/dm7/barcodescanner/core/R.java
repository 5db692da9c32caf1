package me.dm7.barcodescanner.core;

public final class R {

    public static final class color {
        public static final int viewfinder_mask;
        public static final int viewfinder_laser;
        public static final int viewfinder_border;

        static {
            viewfinder_mask = 2131624059;
            viewfinder_laser = 2131624058;
            viewfinder_border = 2131624057;
        }
    }

    public static final class integer {
        public static final int viewfinder_border_width;
        public static final int viewfinder_border_length;

        static {
            viewfinder_border_width = 2131427329;
            viewfinder_border_length = 2131427328;
        }
    }
}
