/*
 * Glide target that overrides setResource: the loaded bitmap goes through the mail view activity's
 * roundCorners, is wrapped in a circular RoundedBitmapDrawable and is set on imageView.
 */
package com.norlerio.armorxmail.activity;

import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

/**
 * 將載入的 bitmap 以 RoundedBitmapDrawable 顯示
 */
class RoundedBitmapTarget extends BitmapImageViewTarget {
    final MailviewLoadRunnable owner;
    final ImageView imageView;

    /**
     * targetView is the view Glide tracks, while the finished drawable is set on imageView; the
     * two can be different views.
     */
    RoundedBitmapTarget(MailviewLoadRunnable owner, ImageView targetView, ImageView imageView) {
        super(targetView);
        this.owner = owner;
        this.imageView = imageView;
    }

    @Override
    protected void setResource(Bitmap bitmap) {
        RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(this.imageView.getContext().getResources(), owner.owner.activity.roundCorners(bitmap, this.imageView.getContext()));
        // setCircular crops the drawable to a circle whose diameter is the bitmap's shorter side.
        roundedDrawable.setCircular(true);
        this.imageView.setImageDrawable(roundedDrawable);
    }
}
