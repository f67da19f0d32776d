package com.lorvedex.ratihpurwasihterbaik;

import com.bumptech.glide.f_2;

public class GlideConfiguration
    implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(f_2 builder) {
        // PREFER_ARGB_8888 favours four bytes per pixel, so images use more memory.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
