/*
 * Lists the attachments of a message being composed. For each entry that has a server part id, it
 * starts a download of that part unless a cached file already exists. The download URL carries a
 * request encrypted with AesCrypto from the saved login preferences. A FileDownloader writes the
 * file into a "previews" directory, gets the row's progress view, and takes this adapter as its
 * AttachmentAdapterListener. onDownloaded raises MailComposeActivity's static loaded count, which
 * the log compares with the total.
 */
package app.mail.attachment;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norlerio.armorxmail.R;
import com.norlerio.armorxmail.activity.MailComposeActivity;
import com.norlerio.armorxmail.activity.MainActivity;
import com.norlerio.armorxmail.helper.AesCrypto;

import app.network.FileDownloader;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

public class ComposeAttachmentAdapter extends RecyclerView.Adapter<ComposeAttachmentViewHolder> implements AttachmentAdapter.AttachmentAdapterListener {
    Context context;
    List<HashMap> attachments;
    String logTag;
    /**
     * The host callback that ComposePreviewListener calls when a row's view button is tapped.
     */
    ComposeAttachmentListener listener;

    public interface ComposeAttachmentListener {
        public void onPreview(HashMap<String, String> attachment);
    }

    public ComposeAttachmentAdapter(Context ctx, List<HashMap> items, ComposeAttachmentListener aListener) {
        this.logTag = ComposeAttachmentAdapter.class.getSimpleName();
        attachments = items;
        context = ctx;
        listener = aListener;
    }

    @Override
    public void onBindViewHolder(ComposeAttachmentViewHolder holder, int position) {
        HashMap attachment = this.attachments.get(position);
        Log.e(this.logTag, String.valueOf(attachment));
        holder.attachmentName.setText((CharSequence)attachment.get("filename"));
        holder.attachmentInfo.setText((CharSequence)attachment.get("size"));
        // The view button and progress view are hidden on every bind. The progress view is passed
        // to FileDownloader when a download starts.
        holder.viewButton.setVisibility(View.GONE);
        holder.loadProgress.setVisibility(View.GONE);
        String type = (String) attachment.get("type");
        // A null "type" throws NullPointerException in this switch, so every map needs that entry.
        switch (type) {
            case "pdf":
                holder.iconProfile.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);
                break;
            case "image":
                // Image entries must carry a non-null "uri" string, because its length is read
                // here.
                if (((String) attachment.get("uri")).length() > 0) {
                    Uri thumbimg_uri = Uri.fromFile(new File((String) attachment.get("uri")));
                    File thumbimg_file = new File((String) attachment.get("uri"));
                }
                holder.iconProfile.setImageResource(R.drawable.ic_image_black_24dp);
                break;
            case "pvdoc":
                holder.iconProfile.setImageResource(R.drawable.ic_do_black_24dp);
                break;
        }

        // Each listener captures the position at bind time and reads the list at that index when
        // tapped.
        holder.attachmentName.setOnClickListener(new ComposeNameToastListener(this, position));
        holder.viewButton.setOnClickListener(new ComposePreviewListener(this, position));
        holder.deleteButton.setOnClickListener(new ComposeDeleteListener(this, position));

        // Download server-side attachments that have no cached copy yet
        if (attachment.get("id") != null && ((String) attachment.get("id")).length() > 0) {
            MainActivity.Prefs prefs = new MainActivity.Prefs();
            String loginUsername = prefs.getString("username", "");
            String loginPassword = prefs.getString("password", "");
            String loginServer = prefs.getString("url", "");
            String attachFilename = (String) attachment.get("filename");
            String folderName = (String) attachment.get("foldername");
            String messageId = (String) attachment.get("messageid");
            String attachID = (String) attachment.get("id");
            String attachHref = "";

            // The cached copy is looked for under the external storage root as
            // boxmailer/composeattachments_<messageid>_<id>. For example, messageid "42" and id
            // "2" give .../boxmailer/composeattachments_42_2.
            File offlineFile = new File(Environment.getExternalStorageDirectory().toString() + "/boxmailer/composeattachments_" + messageId + "_" + ((String) attachment.get("id")));

            if (!offlineFile.exists()){
                // The two keys passed to AesCrypto.encrypt are produced by MainActivity.decodeKey.
                String decoded_seedkey = MainActivity.decodeKey(MainActivity.SeedKey);
                String decoded_cryptokey = MainActivity.decodeKey(MainActivity.CryptoKeys);
                // encrypted request link
                try {
                    // Fields are written in this order, each followed by "[@@]": command,
                    // username, password, folder, message id, part id. With a null folder,
                    // messageid "42" and id "2", the text is
                    // "downloadmessagepart[@@]u[@@]p[@@]INBOX[@@]42[@@]2[@@]".
                    String encrypt_request_s = "downloadmessagepart[@@]"+loginUsername+"[@@]";
                    // append login password
                    encrypt_request_s += loginPassword+"[@@]";
                    if (folderName != null) {
                        encrypt_request_s += folderName+"[@@]";
                    } else {
                        encrypt_request_s += "INBOX"+"[@@]";
                    }
                    // append message id
                    encrypt_request_s += messageId.toString()+"[@@]";
                    // append part id
                    encrypt_request_s += attachID+"[@@]";

                    // The ciphertext is URL-encoded with the single-argument URLEncoder.encode and
                    // sent as the AE query parameter to /box_mobileapi on the saved server url.
                    attachHref = loginServer+"/box_mobileapi"+"?AE="+URLEncoder.encode(AesCrypto.encrypt(decoded_seedkey, decoded_cryptokey, encrypt_request_s));

                } catch (Exception e) {
                    Log.e(logTag, "AES ERROR: "+e.getMessage());
                    e.printStackTrace();
                    // Returning skips only the download. The click listeners were set earlier, so
                    // the row still responds to taps.
                    return;
                }

                // The app's internal files directory is the fallback. When external storage is
                // mounted, the app-specific external files directory is used instead.
                File directory = new File(context.getFilesDir(), "previews");
                String extState = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(extState)) {
                    directory = new File(context.getExternalFilesDir(null), "previews");
                }
                if (!directory.isDirectory()) {
                    // mkdir creates only the final "previews" level. Its parent is the app's own
                    // files directory.
                    directory.mkdir();
                }
                String targetpath = directory.toString();
                // The target name uses the same composeattachments_<messageid>_<id> pattern as the
                // cache check.
                String targetFilename = "composeattachments" + "_" + messageId + "_" + ((String) attachment.get("id"));
                Log.e(logTag, "Loadfile to " + targetpath + "/" + targetFilename);
                // "sizeraw" must be a decimal string. Otherwise Integer.parseInt throws
                // NumberFormatException, and this method does not catch it.
                FileDownloader fd = new FileDownloader(context, attachHref, targetFilename, this, attachFilename, Integer.parseInt((String) attachment.get("sizeraw")), holder.loadProgress, "", "", false);
                fd.startTask();
            } else {
                Log.e(logTag, "** Load from CACHE = "+offlineFile.getAbsolutePath());
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.attachments.size();
    }

    @Override
    public ComposeAttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutID = R.layout.mailcompose_list_attachment;
        View view = LayoutInflater.from(context).inflate(layoutID, parent, false);
        return new ComposeAttachmentViewHolder(view);
    }

    @Override
    public void onPreview(final HashMap<String, String> attachment) {
        // DO NOTHING
    }
    @Override
    public void onSizeChanged(Integer newWidth, Integer newHeight) {

    }
    @Override
    public void onDelete(final HashMap<String, String> attachment) {

    }
    @Override
    public void onDownloaded() {
        // The counter is static on MailComposeActivity, so completions from every instance add to
        // it. The log shows loaded over total, for example 2/3.
        MailComposeActivity.loadedAttachmentCount++;
        Log.e(logTag, "onFileDownloaded: "+MailComposeActivity.loadedAttachmentCount+"/"+MailComposeActivity.totalAttachmentCount);
    }
}
