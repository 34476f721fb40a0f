/*
 * Asks for confirmation before a compose attachment is removed. A tap on the row's delete button
 * opens a light-themed dialog. Its confirm button runs DeleteConfirmListener and its cancel button
 * runs DeleteCancelListener, and both receive this object.
 */
package app.mail.attachment;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.norlerio.armorxmail.R;

import java.util.HashMap;

class ComposeDeleteListener implements View.OnClickListener {

    /**
     * DeleteConfirmListener reads this position and adapter through this object, so the removal
     * acts on the index captured when the row was bound.
     */
    final int position;
    final ComposeAttachmentAdapter adapter;

    ComposeDeleteListener(ComposeAttachmentAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        HashMap attachment = this.adapter.attachments.get(this.position);
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setPositiveButton((CharSequence) this.adapter.context.getText(R.string.prompt_confirm), new DeleteConfirmListener(this));
            builder.setNegativeButton((CharSequence) this.adapter.context.getText(R.string.prompt_cancel), new DeleteCancelListener(this));
            builder.setTitle((CharSequence) this.adapter.context.getText(R.string.prompt_title));
            builder.setMessage("您確定要刪除這個附件嗎?");
            builder.create().show();
        } catch (Exception e) {
            Log.e(this.adapter.logTag, "mDeleteButton EEEE: " + e.getMessage());
        }
    }
}
