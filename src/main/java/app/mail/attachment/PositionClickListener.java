/*
 * Passes a tap on an AddressbookAdapter row to that adapter's listener as onItemClick, with the
 * position fixed when this listener was created.
 */
package app.mail.attachment;

import android.view.View;

class PositionClickListener implements View.OnClickListener {
    final int position;
    final AddressbookAdapter adapter;

    PositionClickListener(AddressbookAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        this.adapter.listener.onItemClick(this.position);
    }
}
