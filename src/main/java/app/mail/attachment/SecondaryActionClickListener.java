package app.mail.attachment;

import android.view.View;

/**
 * Sends a click to onStarClick with the position fixed when the listener was created.
 */
class SecondaryActionClickListener implements View.OnClickListener {

    final MailListAdapter adapter;
    final int position;

    SecondaryActionClickListener(MailListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        adapter.listener.onStarClick(this.position);
    }
}
