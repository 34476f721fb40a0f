/*
 * Shows the attachment's filename in a short Toast when the row's name is tapped. The map is
 * looked up by the position captured at bind time, and the Toast uses the adapter's context.
 */
package app.mail.attachment;

import android.view.View;
import android.widget.Toast;

import java.util.HashMap;

class AttachmentNameToastListener implements View.OnClickListener {
    final int position;
    final AttachmentAdapter adapter;

    AttachmentNameToastListener(AttachmentAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        HashMap attachment = adapter.attachments.get(this.position);
        Toast.makeText(adapter.context, ((CharSequence) attachment.get("filename")), Toast.LENGTH_SHORT).show();
    }
}
