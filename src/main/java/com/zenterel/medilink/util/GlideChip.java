package com.zenterel.medilink.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.chip.Chip;

/**
 * Chip whose icon is loaded with Glide from a URL.
 */
public class GlideChip extends Chip {

    /**
     * One target per chip, so a new URL replaces the load still running for the old one.
     */
    private final CustomTarget<Drawable> mIconTarget = new CustomTarget<Drawable>() {
        @Override
        public void onLoadStarted(@Nullable Drawable placeholder) {
            setChipIcon(placeholder);
        }

        @Override
        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
            setChipIcon(resource);
        }

        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
            setChipIcon(errorDrawable);
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
            setChipIcon(placeholder);
        }
    };

    public GlideChip(Context context) {
        super(context);
    }

    public GlideChip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GlideChip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows defaultIcon while the image loads and if it fails, then the loaded image.
     */
    public void setIconUrl(String url, Drawable defaultIcon) {
        setChipIconVisible(true);
        Glide.with(getContext())
                .load(url)
                .placeholder(defaultIcon)
                .error(defaultIcon)
                .into(mIconTarget);
    }
}
