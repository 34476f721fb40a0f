/*
 * A Glide bitmap target. When the bitmap is ready, it passes it through the AddressbookAdapter's
 * roundBitmap and shows the result in the holder's image view as a circular RoundedBitmapDrawable.
 */
package app.mail.attachment;

import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

class ThumbnailTarget extends BitmapImageViewTarget {
    final AddressbookAdapter adapter;
    final AddressbookAdapter.AddressbookViewHolder holder;

    ThumbnailTarget(AddressbookAdapter adapter, ImageView view, AddressbookAdapter.AddressbookViewHolder holder) {
        super(view);
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    protected void setResource(Bitmap bitmap) {
        // Resources come from the holder's image view context. The result is set on
        // holder.imageView rather than on the view given to super.
        RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(this.holder.imageView.getContext().getResources(), this.adapter.roundBitmap(bitmap, this.holder.imageView.getContext()));
        // setCircular sets the corner radius to half the shorter side of the bitmap, which makes
        // the drawable round.
        rounded.setCircular(true);
        this.holder.imageView.setImageDrawable(rounded);
    }
}
