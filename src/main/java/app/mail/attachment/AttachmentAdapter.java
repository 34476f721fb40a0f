/*
 * Shows a message's attachments as list rows, one row per map in the attachments list, filled from
 * its "filename", "size" and "type" entries. Each row's buttons get small listener objects that
 * keep this adapter and the row position, and they pass clicks on to the AttachmentAdapterListener
 * given to the constructor. The public deleteEnabled and previewMode strings decide which buttons
 * appear. Both are compared with equals on every bind, so they must be set before the first bind.
 */
package app.mail.attachment;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norlerio.armorxmail.R;
import com.norlerio.armorxmail.activity.MainActivity;

import java.util.HashMap;
import java.util.List;

public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentViewHolder> {
    AttachmentAdapterListener listener;
    Context context;
    /**
     * Rows are raw maps, and values are cast to CharSequence or String when read, so each key that
     * is used must hold a String.
     */
    List<HashMap> attachments;
    String logTag;
    /**
     * The delete button is made visible only when this is exactly "1". This method never hides it.
     */
    public String deleteEnabled;
    /**
     * Any value other than "0" turns on the preview button for each attachment type.
     */
    public String previewMode;

    /**
     * The click listeners in this package call only onPreview and onDelete on this interface.
     */
    public interface AttachmentAdapterListener {
        public void onPreview(HashMap<String, String> attachment);

        public void onDelete(HashMap<String, String> attachment);

        public void onDownloaded();

        public void onSizeChanged(Integer width, Integer height);
    }

    @Override
    public void onBindViewHolder(AttachmentViewHolder holder, int position) {
        HashMap attachment = this.attachments.get(position);
        Log.e(this.logTag, String.valueOf(attachment));
        holder.nameView.setText((CharSequence)attachment.get("filename"));
        holder.infoView.setText((CharSequence)attachment.get("size"));
        if (this.deleteEnabled.equals("1")) {
            holder.deleteButton.setVisibility(View.VISIBLE);
        }

        // The label and icon are reset to their defaults before the switch, so a recycled row does
        // not keep the last attachment's label or icon.
        holder.previewButton.setText(R.string.mailview_attachment_view);
        holder.iconView.setImageResource(R.drawable.ic_do_black_24dp);
        if (!this.previewMode.equals("0")) {
            String type = (String) attachment.get("type");
            // Switching on a null String throws NullPointerException, so every map needs a "type"
            // entry.
            switch (type) {
                case "pdf":
                    holder.previewButton.setVisibility(View.VISIBLE);
                    holder.iconView.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);
                    break;
                case "image":
                    holder.previewButton.setVisibility(View.VISIBLE);
                    holder.iconView.setImageResource(R.drawable.ic_image_black_24dp);
                    break;
                case "txt":
                    holder.previewButton.setVisibility(View.VISIBLE);
                    holder.iconView.setImageResource(R.drawable.ic_pageview_black_24dp);
                    break;
                case "pvdoc":
                    holder.previewButton.setVisibility(View.VISIBLE);
                    holder.previewButton.setText("預覽");
                    holder.iconView.setImageResource(R.drawable.ic_do_black_24dp);
                    break;
                case "file":
                    // Example: with type "file" and accessATTACHMENTDOWNLOAD set to "1", the
                    // button shows with a fixed literal label and the case breaks here. A value of
                    // "0" reaches default.
                    if (new MainActivity.Prefs().getString("accessATTACHMENTDOWNLOAD", "0").equals("1")) {
                        holder.previewButton.setVisibility(View.VISIBLE);
                        holder.previewButton.setText("下載");
                        break;
                    } // without the download permission: as any other type
                default:
                    holder.previewButton.setVisibility(View.GONE);
                    break;
            }
        } else {
            holder.previewButton.setVisibility(View.GONE);
        }

        // Each listener captures the position at bind time and reads attachments at that index
        // when clicked.
        holder.nameView.setOnClickListener(new AttachmentNameToastListener(this, position));
        holder.previewButton.setOnClickListener(new AttachmentPreviewListener(this, position));
        holder.deleteButton.setOnClickListener(new AttachmentDeleteListener(this, position));
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    public AttachmentAdapter(Context ctx, List<HashMap> items, AttachmentAdapterListener dListener) {
        this.logTag = AttachmentAdapter.class.getSimpleName();
        // The list is kept by reference, not copied, so changes made elsewhere appear after the
        // adapter is notified.
        attachments = items;
        context = ctx;
        listener = dListener;
    }

    @Override
    public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutID = R.layout.mailview_list_attachment;
        // Rows are inflated with the stored context. Because attachToRoot is false, RecyclerView
        // attaches the view itself.
        View view = LayoutInflater.from(context).inflate(layoutID, parent, false);
        return new AttachmentViewHolder(view);
    }
}
