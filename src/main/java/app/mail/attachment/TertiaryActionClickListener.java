/*
 * Passes a click on a mail row's message area to the listener's onItemClick, using the position
 * captured when the row was bound.
 */
package app.mail.attachment;

import android.view.View;

class TertiaryActionClickListener
implements View.OnClickListener {

    final MailListAdapter adapter;
    final int position;

    TertiaryActionClickListener(MailListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        adapter.listener.onItemClick(this.position);
    }
}
