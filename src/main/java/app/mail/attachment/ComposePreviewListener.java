/*
 * Passes a tap on a compose row's view button to the adapter's ComposeAttachmentListener as
 * onPreview, with the map at the position captured when the row was bound.
 */
package app.mail.attachment;

import android.util.Log;
import android.view.View;

import java.util.HashMap;

class ComposePreviewListener implements View.OnClickListener {
    final int position;
    final ComposeAttachmentAdapter adapter;

    ComposePreviewListener(ComposeAttachmentAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        HashMap attachment = adapter.attachments.get(this.position);
        Log.e(adapter.logTag, "B: " + String.valueOf(adapter.context));
        // Exceptions from the host's preview handler are caught and logged under the adapter's
        // tag, so they do not reach the click dispatch.
        try {
            adapter.listener.onPreview(attachment);
        } catch (Exception exception) {
            Log.e(adapter.logTag, "mViewButton EEEE: " + exception.getMessage());
        }
    }
}
