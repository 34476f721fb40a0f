/*
 * Binds mail messages to list rows and tracks which rows are selected. onBindViewHolder fills in
 * the text, then applies read style, star, attachment, forwarded and answered icons, the avatar
 * flip, the avatar picture and click handlers, in that order. Selection is kept in two
 * SparseBooleanArrays keyed by position, plus selectedPosition, the row toggled last; bindFlip
 * animates that one row and then clears it. Avatar pictures arrive as base64, either from the
 * message or from a cache kept by the OnMailActionListener, and are drawn round through Glide and
 * CircleImageTarget.
 */
package app.mail.attachment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.util.Base64;
import android.util.Patterns;
import android.util.SparseBooleanArray;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.model.MailMessage;

import com.norlerio.armorxmail.R;
import com.norlerio.armorxmail.helper.FlipAnimator;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class MailListAdapter extends RecyclerView.Adapter<MailListAdapter.MailViewHolder> {

    private Context context;
    private List<MailMessage> mails;
    /**
     * Holds the selected positions, set by toggleSelection and selectAll. Its size is the selected
     * count, and it decides each row's icon face and activated state.
     */
    private SparseBooleanArray selectedItems;
    /**
     * Holds positions toggled one by one; selectAll does not add to it, and clearSelection empties
     * it.
     */
    private SparseBooleanArray checkedItems;
    /**
     * The row toggled last, or -1 for none. Because it is static, every instance of this adapter
     * shares it.
     */
    private static int selectedPosition = -1;
    
	private boolean selectAllMode = false;
	/**
	 * Package-private so the click listener classes can call it with their stored positions.
	 */
	OnMailActionListener listener;
    
    public MailListAdapter(Context context, List<MailMessage> mails, OnMailActionListener listener) {

        this.context = context;
        this.mails = mails;
        this.listener = listener;
        selectedItems = new SparseBooleanArray();
        checkedItems = new SparseBooleanArray();
        this.density = this.context.getResources().getDisplayMetrics().density;
    }

    /**
     * Draws the source into a new bitmap 8 pixels larger each way, keeping only a centred circle
     * and adding a 3-pixel light grey ring. For a 100x80 source: centres 50 and 40, radius 40, and
     * a 108x88 output with the circle at (54, 44). The halves use integer division, so an 81-pixel
     * height still gives 40.
     */
    static Bitmap makeCircular(Bitmap source, Context context) {

        final int width = source.getWidth();
        final int height = source.getHeight();
        final float centerY = height / 2;
        final float centerX = width / 2;
        final int radius = (int)Math.min(centerY, centerX);
        final int edgewidth = 3;

        final int margin = 4;
        // The 4-pixel margin on each side leaves room for the part of the stroke that falls
        // outside the radius.
        final Bitmap output = Bitmap.createBitmap(width + margin*2, height + margin*2, Bitmap.Config.ARGB_8888);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);

        // circle background
        final Canvas canvas = new Canvas(output);
        // Clears the new bitmap to fully transparent, so everything outside the circle stays
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerX + margin, centerY + margin, radius, paint);
        // With SRC_IN, the next draw keeps source pixels only where the circle was painted. The
        // source is offset by the same margin as the circle, so the two line up.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // copy the source bitmap into the circle
        canvas.drawBitmap(source, margin, margin, paint);

        // add the border
        paint.setXfermode(null);
        // The xfermode is cleared first so the ring draws over the image instead of being masked.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(edgewidth);
        canvas.drawCircle(centerX + margin, centerY + margin, radius, paint);

        return output;
    }


    private void setAnsweredIcon(MailViewHolder holder, MailMessage mail){        	        
        final boolean answered = mail.isAnswered();
        holder.repliedIcon.setVisibility(answered ? View.VISIBLE : View.GONE);
    }

    private void setAttachmentIcon(MailViewHolder holder, MailMessage mail) {

        final boolean withAttachment = mail.withAttachment();
        holder.attachmentIcon.setVisibility(withAttachment ? View.VISIBLE : View.GONE);
    }
 
    private float density = 0;
    /**
     * Attaches new listeners at every bind, each holding this bind's position: the avatar area
     * goes to onIconClick, the star to onStarClick, and the message area to onItemClick and
     * onItemLongClick. These positions stay as bound until the row is bound again.
     */
    private void bindClickListeners(MailViewHolder holder, int position){

        holder.iconContainer.setOnClickListener(new PrimaryActionClickListener(this, position));
        holder.starIcon.setOnClickListener(new SecondaryActionClickListener(this, position));
        holder.messageContainer.setOnClickListener(new TertiaryActionClickListener(this, position));        
        holder.messageContainer.setOnLongClickListener(
        	new ItemLongClickListener(this, position));
    }

    private void setForwardedIcon(MailViewHolder holder, MailMessage mail){
        final boolean forwarded = mail.isForwarded();
        holder.forwardedIcon.setVisibility(forwarded ? View.VISIBLE : View.GONE);
    }

    
    /**
     * A selected row shows the back face and an unselected row the front. Rotation and alpha are
     * reset first because a recycled holder may keep values from an earlier flip. flipView runs
     * only for the row at selectedPosition, or, in the unselected branch, also for a checked row
     * in select-all mode. Clearing selectedPosition straight afterwards stops a later rebind of
     * that row from running it again.
     */
    private void bindFlip(MailViewHolder holder, int position){

        if (selectedItems.get(position, false)) {
            holder.iconFront.setVisibility(View.GONE);
            this.resetRotation(holder.iconBack);
            holder.iconBack.setVisibility(View.VISIBLE);
            holder.iconBack.setAlpha(1f);
            if (selectedPosition == position) {
    			FlipAnimator
    					.flipView( context, holder.iconBack, holder.iconFront, true);

                clearSelectedPosition();
            }
        }
        else {
            holder.iconBack.setVisibility(View.GONE);
            this.resetRotation(holder.iconFront);
            holder.iconFront.setVisibility(View.VISIBLE);
            holder.iconFront.setAlpha(1f);
            if ((selectAllMode && checkedItems.get(position, false)) || selectedPosition == position) {
    			FlipAnimator
    					.flipView( context, holder.iconBack, holder.iconFront, false);
                clearSelectedPosition();
            }
        }
    }

    private void bindStar(MailViewHolder holder, MailMessage mail){
        if (mail.isImportant()) {                
            holder.starIcon.setImageDrawable( ContextCompat.getDrawable(context,
                    R.drawable.ic_star_black_24dp));
            holder.starIcon.setColorFilter( ContextCompat.getColor( context, R.color.icon_tint_selected));
                
            // These colours replace the ones bindReadStyle just set, which is why onBindViewHolder
            // calls bindStar after it; unstarred rows keep their read-state colours.
            holder.subject.setTextColor( ContextCompat.getColor(context,
            		R.color.messageFlagedSubject));
            holder.from.setTextColor( ContextCompat.getColor(context, R.color.messageFlagedFrom));
        }
        else {
            holder.starIcon.setImageDrawable( ContextCompat.getDrawable( context,
                    R.drawable.ic_star_border_black_24dp));
            holder.starIcon.setColorFilter( ContextCompat.getColor( context, R.color.icon_tint_normal));
        }
    }

    /**
     * Picks the avatar picture in this order. A base64 picture on the message is stored in the
     * listener's cache under the sender's email. Without one, a cached picture for that email is
     * used. Without either, a circle tinted with the message colour is shown behind the sender's
     * initial.
     */
    private void bindAvatar( MailViewHolder holder, MailMessage mail ) {

        final Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(mail.getFrom());

        if(matcher.find()){
            final int fromIndex = matcher.start(0);
            final int toIndex = matcher.end(0);
            final String extractedEmailAdress = mail.getFrom().substring(fromIndex, toIndex);
        }

        /**
         * Si la picture stockee n'est pas vide, on la met en cache;
         * sinon on verifie dans le stockage temporaire (cache).
         **/

        String base64Picture = mail.getPicture();
        byte[] decodedString = null;
        try {
            if (base64Picture != null) decodedString = Base64.decode(base64Picture, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // not base64: taken as no picture, so it is neither cached nor shown
            base64Picture = null;
        }

        // The sender email is the cache key; a null or empty key means no cache read or write.
        final String key = mail.getFromEmail();

        if(base64Picture != null && base64Picture.length() > 0) {
            if(key != null && key.length() > 0) {
                this.listener.cachePicture(key, base64Picture);
            }
        }
        else if(key != null && key.length() > 0){


            final String base64CachePicture = 
            		this.listener.getCachedPicture(key);

            if (base64CachePicture != null && base64CachePicture.length() > 0) {
                base64Picture = base64CachePicture;
                // only base64 pictures are cached
                decodedString = Base64.decode(base64Picture, Base64.DEFAULT);
            }
        }



        if (base64Picture != null && base64Picture.length() > 0) {

            // Hides the initial and removes any tint left by a placeholder bind of this recycled
            // holder.
            holder.avatarText.setVisibility(View.GONE);
            holder.avatarIcon.setColorFilter(null);
            // Glide decodes the bytes, centre-crops them to the view, and hands the bitmap to
            // CircleImageTarget.
            final com.bumptech.glide.BitmapTypeRequest<byte[]> requestBuilder =  Glide.with(context)
                    .load(decodedString)
                    .asBitmap();

            requestBuilder.centerCrop();
            requestBuilder.into(new CircleImageTarget(this, holder.avatarIcon, holder));

        }
        else
        {
            holder.avatarIcon.setImageResource(R.drawable.bg_circle);
            holder.avatarIcon.setColorFilter(mail.getColor());

            holder.avatarText.setVisibility(View.VISIBLE);
        }
    }

    private void bindReadStyle(MailViewHolder holder, MailMessage mail){
        if (mail.isRead()) {
            holder.from.setTypeface(null, Typeface.NORMAL);
            holder.subject.setTypeface(null, Typeface.NORMAL);
            holder.from.setTextColor(ContextCompat.getColor(context, R.color.subject));
            holder.subject.setTextColor(ContextCompat.getColor(context, R.color.message));
			// Converts dp to pixels with rounding. At density 2.0 the 2 dp bar is (int)(4.0 + 0.5)
			// = 4 px, and at density 1.5 the 5 dp unread bar is (int)(7.5 + 0.5) = 8 px.
			holder.colorPad.getLayoutParams().width = (int) (this.density * 2 + 0.5f);
        }
        else {
            holder.from.setTypeface(null, Typeface.BOLD);
            holder.subject.setTypeface(null, Typeface.BOLD);
            holder.from.setTextColor(ContextCompat.getColor(context, R.color.from));
            holder.subject.setTextColor(ContextCompat.getColor(context, R.color.subject));
			holder.colorPad.getLayoutParams().width = (int) (this.density * 5 + 0.5f);            
        }
    }    

    private void clearSelectedPosition(){
        selectedPosition = -1;
    }    
    
    @Override
    public int getItemCount() {
        return mails.size();
    }
    
    @Override
    public long getItemId(int position) {
        return mails.get(position).getId();
    }
    
    /**
     * Selects every row, so getSelectedCount returns the item count. checkedItems keeps its
     * entries for the flip on rebind.
     */
    public void selectAll(){
    	this.selectAllMode = true;
        for (int i = 0; i < getItemCount(); i++) {
            selectedItems.put(i, true);
        }
        notifyDataSetChanged();
    }

    /**
     * Counts only selected positions, because toggleSelection deletes entries instead of storing
     * false.
     */
    public int getSelectedCount() {
        return selectedItems.size();
    }

    private void resetRotation(View vie){
        if(vie.getRotationY() != 0)
            vie.setRotationY(0);
    }

    /**
     * Positions come out in ascending order, since SparseBooleanArray keeps its keys sorted.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    @Override
    public void onBindViewHolder(MailViewHolder holder, int position) {

        MailMessage mail = mails.get(position);

        // Strips every <...> part, so a name followed by a bracketed address shows only the name.
        // When nothing is left, as with a sender that is only a bracketed address, the raw value
        // is shown.
        String fromAdress = mail.getFrom().replaceAll("\\<[^>]*>","").trim();

        if(fromAdress.length() > 0)
            holder.from.setText(fromAdress);
        else
            holder.from.setText(mail.getFrom());

        holder.subject.setText(mail.getSubject());
        holder.message.setText(mail.getMessage());

        holder.timestamp.setText(mail.getTimestamp());

        // The initial is the first character after '<' is removed, upper-cased. An empty sender
        // leaves whatever text the holder had before.
        if(mail.getFrom() != null && mail.getFrom().length() > 0) {
        	   String AvatarText = mail.getFrom();
        	   AvatarText = AvatarText.replace("<", "");
        	   String AvatarChar = AvatarText.substring(0, 1);
        	   AvatarChar = AvatarChar.toUpperCase();
                holder.avatarText.setText(AvatarChar);
        }

        holder.itemView.setActivated(selectedItems.get(position, false));

        this.bindReadStyle(holder, mail);
        this.bindStar(holder, mail);
        this.setAttachmentIcon(holder, mail);
        this.setForwardedIcon(holder, mail);
        this.setAnsweredIcon(holder, mail);
        this.bindFlip(holder, position);
        this.bindAvatar(holder, mail);
        this.bindClickListeners(holder, position);
    }

    @Override
    public MailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mail_list_row, parent, false);

        return new MailViewHolder(view);
    }

    /**
     * Also resets selectedPosition to -1. No notify call is made here.
     */
    public void removeAt(int position) {
        mails.remove(position);
		clearSelectedPosition();
    }
 
    /**
     * Ends select-all mode and empties checkedItems. selectedItems is not touched, so
     * getSelectedCount is unchanged.
     */
    public void clearSelection() {
        this.selectAllMode = false;
        checkedItems.clear();
    }

    /**
     * Flips one position's state in both arrays and records it in selectedPosition, so the rebind
     * from notifyItemChanged animates that row's flip once.
     */
    public void toggleSelection(int pos) {
        selectedPosition = pos;
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
            checkedItems.delete(pos); 
        }
        else {
            selectedItems.put(pos, true);
            checkedItems.put(pos, true);
        }
        notifyItemChanged(pos);
    	   
    }

    /**
     * Callbacks for mail row actions and the avatar picture cache.
     */
    public interface OnMailActionListener {
        void onIconClick(int pos);
        void onStarClick(int pos);
        void onItemClick(int pos);
        void onItemLongClick(int pos);
        /**
         * Store and look up base64 strings keyed by sender email; bindAvatar calls them at every
         * bind.
         */
        void cachePicture(String email, String base64Picture);
        String getCachedPicture(String email);
    }

    public class MailViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {

        public TextView from, subject, message, timestamp,  avatarText;
        public ImageView starIcon, avatarIcon, forwardedIcon, attachmentIcon, repliedIcon;
        public View colorPad;
        public RelativeLayout iconBack, iconFront, iconContainer;
        public LinearLayout messageContainer ;          

        public MailViewHolder(View view) {
            super(view);   
            from = view.findViewById(R.id.from);
            subject = view.findViewById(R.id.txt_primary);
            message = view.findViewById(R.id.txt_secondary);
            avatarText = view.findViewById(R.id.icon_text);
            timestamp = view.findViewById(R.id.timestamp);

            iconBack = view.findViewById(R.id.icon_back);
            iconFront = view.findViewById(R.id.icon_front);
            starIcon = view.findViewById(R.id.icon_star);

            avatarIcon = view.findViewById(R.id.icon_profile);
            attachmentIcon = view.findViewById(R.id.with_attachment);
            forwardedIcon = view.findViewById(R.id.with_forwarded);
            repliedIcon = view.findViewById(R.id.with_replayed);
            colorPad = view.findViewById(R.id.message_color_pad);

            messageContainer = view.findViewById(R.id.message_container);            
            iconContainer = view.findViewById(R.id.icon_container);

            // This handler covers the whole row. The message area gets its own
            // ItemLongClickListener at each bind, and that listener handles presses on that area.
            view.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View view) {
            listener.onItemLongClick(getAdapterPosition());
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            return true;
        }
    }
}
