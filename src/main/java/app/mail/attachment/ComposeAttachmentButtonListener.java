/*
 * On a tap, asks the current MailComposeActivity instance to pick an attachment. The constructor's
 * argument is not stored.
 */
package app.mail.attachment;

import android.view.View;

import com.norlerio.armorxmail.activity.MailComposeActivity;

class ComposeAttachmentButtonListener implements View.OnClickListener {
    ComposeAttachmentButtonListener(DeleteConfirmListener listener) {
    }

    @Override
    public void onClick(View view) {
        MailComposeActivity compose = MailComposeActivity.getInstance();
        compose.pickAttachment();
    }
}
