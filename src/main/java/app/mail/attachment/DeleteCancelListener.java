/*
 * The cancel handler for the delete dialog does nothing. The dialog closes and the list is left
 * unchanged.
 */
package app.mail.attachment;

import android.content.DialogInterface;

class DeleteCancelListener implements DialogInterface.OnClickListener {
    DeleteCancelListener(ComposeDeleteListener listener) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
