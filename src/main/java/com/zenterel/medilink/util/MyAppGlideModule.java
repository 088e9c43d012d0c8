package com.zenterel.medilink.util;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module. Glide's annotation processor generates GlideApp (and its request
 * classes) from it in this package; the screens load images through GlideApp.with(...). Default
 * Glide settings; the manifest is not parsed for old-style modules.
 */
@GlideModule
public final class MyAppGlideModule extends AppGlideModule {

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
