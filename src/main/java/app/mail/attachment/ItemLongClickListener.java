/*
 * Passes a long press on a mail row's message area to the adapter's listener, with the position
 * captured at bind time. It then gives long-press haptic feedback and consumes the event.
 */
package app.mail.attachment;

import android.view.HapticFeedbackConstants;
import android.view.View;

class ItemLongClickListener
implements View.OnLongClickListener {

    final MailListAdapter adapter;
    final int position;

    ItemLongClickListener(MailListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public boolean onLongClick(View view) {
        adapter.listener.onItemLongClick(this.position);
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        return true;
    }
}
