package app.mail.attachment;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Contact;

import com.norlerio.armorxmail.R;
import com.norlerio.armorxmail.activity.MainActivity;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * 通訊錄清單：頭像或首字、姓名與 email；勾選狀態以位置記錄
 */
public class AddressbookAdapter extends RecyclerView.Adapter<AddressbookAdapter.AddressbookViewHolder> {

    private Context context;
    private List<Contact> contacts;
    private SparseBooleanArray checkedItems = new SparseBooleanArray();
    Listener listener;

    public AddressbookAdapter(Context context, List<Contact> contacts, Listener listener) {
        this.context = context;
        this.contacts = contacts;
        this.listener = listener;
    }

    Bitmap roundBitmap(Bitmap source, Context context) {
        return MailListAdapter.makeCircular(source, context);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public void onBindViewHolder(AddressbookViewHolder holder, int position) {
        Contact contact = contacts.get(position);
        holder.nameView.setText(contact.getUsername());
        holder.emailView.setText(contact.getEmail());
        holder.itemView.setActivated(checkedItems.get(position, false));

        byte[] photo = null;
        try {
            if (contact.getPhoto() != null) photo = Base64.decode(contact.getPhoto(), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // not base64: taken as no photo, so the letter shows
        }
        if (photo != null && photo.length > 0) {
            holder.letterView.setVisibility(View.GONE);
            holder.imageView.setColorFilter(null);
            final com.bumptech.glide.BitmapTypeRequest<byte[]> request = Glide.with(context)
                    .load(photo)
                    .asBitmap();
            request.centerCrop();
            request.into(new ThumbnailTarget(this, holder.imageView, holder));
        } else {
            holder.imageView.setImageResource(R.drawable.bg_circle);
            holder.imageView.setColorFilter(MainActivity.colorForName(contact.getUsername()));
            if (contact.getUsername().length() > 0) holder.letterView.setText(contact.getUsername().substring(0, 1).toUpperCase());
            holder.letterView.setVisibility(View.VISIBLE);
        }
        holder.itemView.setOnClickListener(new PositionClickListener(this, position));
    }

    @Override
    public AddressbookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.abook_list_row, parent, false);
        return new AddressbookViewHolder(view);
    }

    public void toggleChecked(int position) {
        if (checkedItems.get(position, false)) {
            checkedItems.delete(position);
        } else {
            checkedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    public int getCheckedCount() {
        return checkedItems.size();
    }

    /**
     * SparseBooleanArray keeps keys in ascending order, so positions come out sorted.
     */
    public List<Integer> getCheckedPositions() {
        List<Integer> items = new ArrayList<>(checkedItems.size());
        for (int i = 0; i < checkedItems.size(); i++) {
            items.add(checkedItems.keyAt(i));
        }
        return items;
    }

    /**
     * 清除勾選並重繪清單
     */
    public void refresh() {
        checkedItems.clear();
        notifyDataSetChanged();
    }

    public interface Listener {
        void onItemClick(int position);
        void onItemLongClick(int position);
    }

    public class AddressbookViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        public ImageView imageView;
        public TextView letterView, nameView, emailView;

        public AddressbookViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.abook_row_icon);
            letterView = view.findViewById(R.id.abook_row_icon_text);
            nameView = view.findViewById(R.id.abook_row_name);
            emailView = view.findViewById(R.id.abook_row_email);
            view.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View view) {
            listener.onItemLongClick(getAdapterPosition());
            return true;
        }
    }
}
