/*
 * Stand-in for Glide's module interface under the name GlideConfiguration implements: a module
 * is handed the builder to configure it.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {
    void a(GlideBuilder builder);
}
