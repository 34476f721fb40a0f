/*
 * Carries out a confirmed removal of an attachment. It removes the entry from the adapter's list
 * and shows or hides the compose screen's attachment area. It then rebuilds the attachment badge
 * in the options menu and redraws the list. Finally, it removes the same index from the JSON
 * backup kept in the "box_compose" preferences.
 */
package app.mail.attachment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.norlerio.armorxmail.R;
import com.norlerio.armorxmail.activity.MailComposeActivity;
import com.joanzapata.iconify.widget.IconButton;

import org.json.JSONArray;
import org.json.JSONException;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final ComposeDeleteListener outer;

    DeleteConfirmListener(ComposeDeleteListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // List.remove(int) shifts every later entry down by one. The stored JSON below must drop
        // the same index to stay aligned.
        this.outer.adapter.attachments.remove(this.outer.position);
        // The adapter's context must be an Activity, because it is cast here to find the layout.
        LinearLayout layout = ((Activity) this.outer.adapter.context).findViewById(R.id.mailcompose_attachment_layout);
        if (this.outer.adapter.attachments.size() > 0) {
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }
        // The action view is inflated again from badge_layout on each removal, so the click
        // listener must be set again below.
        MenuItem actionItem = MailComposeActivity.getInstance().getOptionsMenu().findItem(R.id.mailcompose_action_attachment);
        if (actionItem != null) {
            MenuItemCompat.setActionView(actionItem, R.layout.badge_layout);
            View badgeLayout = MenuItemCompat.getActionView(actionItem);
            IconButton buttonFolder = badgeLayout.findViewById(R.id.badge_icon_button);
            TextView badgeCountView = badgeLayout.findViewById(R.id.badge_textView);
            // When no attachments are left, the count is hidden. Otherwise it shows the new size;
            // for example, 3 attachments before removal show 2.
            if (this.outer.adapter.attachments.size() <= 0) {
                badgeCountView.setVisibility(View.INVISIBLE);
            } else {
                badgeCountView.setText(String.valueOf(this.outer.adapter.attachments.size()));
            }
            buttonFolder.setOnClickListener(new ComposeAttachmentButtonListener(this));
        }
        this.outer.adapter.notifyItemChanged(this.outer.position);
        // notifyDataSetChanged rebinds every row, so each listener captures its new, shifted
        // position.
        this.outer.adapter.notifyDataSetChanged();
        // The backup is a JSONArray string stored under "attachments". An empty or missing value
        // fails to parse, and only the stack trace is printed. commit writes synchronously before
        // returning.
        SharedPreferences preference = this.outer.adapter.context.getSharedPreferences("box_compose", Context.MODE_PRIVATE);
        String jsonString = preference.getString("attachments", "");
        try {
            JSONArray jsonBackup = new JSONArray(jsonString);
            jsonBackup.remove(this.outer.position);
            String newJsonString = jsonBackup.toString();
            preference.edit().putString("attachments", newJsonString).commit();
        } catch (JSONException json_error) {
            json_error.printStackTrace();
        }
    }
}
