/*
 * Stand-in for Glide, which the project configures but never uses: no served Glide has the
 * names GlideConfiguration calls. Only what it calls is here: the decode format setting.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
    /** The format images are decoded in. */
    public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}
