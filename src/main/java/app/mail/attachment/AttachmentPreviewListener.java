/*
 * Passes a tap on a row's preview button to the adapter's listener as onPreview, with the
 * attachment map at the position captured when the row was bound.
 */
package app.mail.attachment;

import android.util.Log;
import android.view.View;

import java.util.HashMap;

class AttachmentPreviewListener implements View.OnClickListener {
    final int position;
    final AttachmentAdapter adapter;

    AttachmentPreviewListener(AttachmentAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        HashMap attachment = (HashMap) this.adapter.attachments.get(this.position);
        Log.e(this.adapter.logTag, "B: " + String.valueOf(this.adapter.context));
        // Exceptions from the host's preview handling are caught and only logged, so a failed
        // preview leaves the list as it is.
        try {
            this.adapter.listener.onPreview(attachment);
        } catch (Exception exception) {
            Log.e(this.adapter.logTag, "EEEE: " + exception.getMessage());
        }
    }
}
