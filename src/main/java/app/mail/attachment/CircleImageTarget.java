/*
 * Takes a bitmap that Glide has loaded and shows it as a round avatar in a mail row. The adapter's
 * makeCircular first redraws the bitmap with a grey ring, and the result is then wrapped in a
 * circular RoundedBitmapDrawable.
 */
package app.mail.attachment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

/**
 * Shows the loaded avatar bitmap as a circular drawable.
 */
class CircleImageTarget extends com.bumptech.glide.request.target.BitmapImageViewTarget {


    final MailListAdapter adapter;
    final MailListAdapter.MailViewHolder holder;

    CircleImageTarget(MailListAdapter adapter, ImageView view, MailListAdapter.MailViewHolder holder) {
        super(view);            
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    protected void setResource(Bitmap bitmap) {
        // The drawable goes into holder.avatarIcon, and the resources that build it come from that
        // view's context.
        Context context = this.holder.avatarIcon.getContext();
        Resources res = context.getResources();

        bitmap = adapter.makeCircular(bitmap, context);

        final RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(res, bitmap);
        drawable.setCircular(true);            
        this.holder.avatarIcon.setImageDrawable(drawable);
    }
}
