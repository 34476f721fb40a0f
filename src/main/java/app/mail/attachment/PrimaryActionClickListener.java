package app.mail.attachment;

import android.view.View;

/**
 * Sends a click to onIconClick with the position fixed when the listener was created.
 */
class PrimaryActionClickListener 
implements View.OnClickListener {

    final MailListAdapter adapter;
    final int position;

    PrimaryActionClickListener(MailListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        adapter.listener.onIconClick(this.position);
    }
}
