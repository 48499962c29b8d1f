/*
 * An AppGlideModule subclass that overrides nothing, so Glide keeps its default options.
 */
package com.fennovan;

import com.bumptech.glide.module.AppGlideModule;

public class NVAppGlideModule extends AppGlideModule {
}
