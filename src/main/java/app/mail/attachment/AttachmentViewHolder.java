/*
 * Holds the five child views of one attachment row. They are looked up by id once, when the row is
 * created, so AttachmentAdapter can fill them on each bind without searching again.
 */
package app.mail.attachment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norlerio.armorxmail.R;

public class AttachmentViewHolder extends RecyclerView.ViewHolder {
    public TextView nameView;
    public TextView infoView;
    public ImageView iconView;
    public Button deleteButton;
    public Button previewButton;

    public AttachmentViewHolder(View itemView) {
        super(itemView);
        // Each field is null if the inflated layout has no view with the matching id.
        this.nameView = itemView.findViewById(R.id.attachment_name);
        this.infoView = itemView.findViewById(R.id.attachment_info);
        this.iconView = itemView.findViewById(R.id.icon_profile);
        this.deleteButton = itemView.findViewById(R.id.delete);
        this.previewButton = itemView.findViewById(R.id.view);
    }
}
