/*
 * Passes a tap on a row's delete button to the adapter's listener as onDelete, with the map at the
 * position captured at bind time.
 */
package app.mail.attachment;

import android.util.Log;
import android.view.View;

import java.util.HashMap;

class AttachmentDeleteListener implements View.OnClickListener {
    final int position;
    final AttachmentAdapter adapter;

    AttachmentDeleteListener(AttachmentAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        HashMap attachment = adapter.attachments.get(this.position);
        Log.e(adapter.logTag, String.valueOf(attachment));
        // Any exception thrown by the callback is logged under the adapter's tag and does not
        // propagate.
        try {
            adapter.listener.onDelete(attachment);
        } catch (Exception exception) {
            Log.e(adapter.logTag, "EEEE: " + exception.getMessage());
        }
    }
}
