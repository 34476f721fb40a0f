/*
 * Holds the views of one attachment row. They are looked up once when the holder is created, so
 * binding code can set the name, info, icon, buttons and progress bar through these public fields.
 */
package app.mail.attachment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norlerio.armorxmail.R;

/**
 * 
 * @desc the ViewHolder of attachment
 */
public class ComposeAttachmentViewHolder extends RecyclerView.ViewHolder {

	public TextView attachmentInfo;
	public TextView attachmentName;
	public ImageView iconProfile;
	public Button deleteButton;
	public Button viewButton;
	public ProgressBar loadProgress;
    /**
     * findViewById returns null for an id that the inflated layout lacks, and the matching field
     * then stays null.
     */
    public ComposeAttachmentViewHolder(final View view) {
        super(view);
        
        attachmentName = view.findViewById(R.id.attachment_name);
		attachmentInfo = view.findViewById(R.id.attachment_info);
        iconProfile = view.findViewById(R.id.icon_profile);
        deleteButton = view.findViewById(R.id.delete);
        loadProgress    = view.findViewById(R.id.attachmentLoadprogressBar);
        viewButton= view.findViewById(R.id.view);
    }
}
