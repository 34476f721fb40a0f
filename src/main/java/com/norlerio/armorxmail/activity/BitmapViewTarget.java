/*
 * Glide target for a decoded bitmap. It turns the bitmap into a drawable with the activity's
 * bitmapToDrawable and shows it in the separately passed ImageView.
 */
package com.norlerio.armorxmail.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

/**
 * 使用Glide 載入圖像並顯示於ImageView
 */
class BitmapViewTarget extends BitmapImageViewTarget {
    ImageView imageView;
    private ContactFillTask owner;

    BitmapViewTarget(ContactFillTask owner, ImageView view, ImageView image) {
        super(view);
        this.owner = owner;
        imageView = image;
    }

    @Override
    protected void setResource(Bitmap resource) {
        // Because setResource is overridden without calling super, the view handed to the base
        // class is not given this bitmap here; only imageView is updated.
        Drawable circularBitmapDrawable = owner.holder.activity.bitmapToDrawable(resource);
        imageView.setImageDrawable(circularBitmapDrawable);
    }
}
