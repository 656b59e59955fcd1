package com.dev.app.georg.alrassi;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void a(GlideBuilder builder) {
        // Decoding prefers 32-bit ARGB_8888 bitmaps over lower-bit formats.
        builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
