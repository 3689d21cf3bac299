package com.dravotra.djopusapakahitucinta.offline;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(f_2 builder) {
        // PREFER_ARGB_8888 asks for 32-bit pixels with alpha rather than a smaller format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
