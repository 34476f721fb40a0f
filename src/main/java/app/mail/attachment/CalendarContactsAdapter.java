/*
 * Lists UserCalendar entries as colored name chips, with a person or group icon after the text.
 * The colors come from JSON in each calendar's prefs string. In mode "withsubanddisplay", only
 * calendars whose display flag is "1" get their colors, and the rest are drawn gray and faded. A
 * click or long click reports the adapter position to a CalendarSelectionListener. setDisplayMode
 * takes effect only as rows are bound again.
 */
package app.mail.attachment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.UserCalendar;

import com.norlerio.armorxmail.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarContactsAdapter extends RecyclerView.Adapter<CalendarContactsAdapter.CalendarViewHolder> {
    private List<UserCalendar> calendars;
    private Context context;
    private CalendarSelectionListener listener;
    /**
     * Starts as "normal". Only the exact value "withsubanddisplay" changes the coloring path.
     */
    String displayMode;
    /**
     * Maps an adapter position to its selected state. A position with no entry reads as false.
     */
    private SparseBooleanArray selectedItems;

    public class CalendarViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView nameView;

        public CalendarViewHolder(View view) {
            super(view);
            this.nameView = (TextView) view.findViewById(R.id.calendar_name);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout change is
            // pending, and that value reaches the listener as it is.
            CalendarContactsAdapter.this.listener.onItemClick(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            CalendarContactsAdapter.this.listener.onItemLongClick(getAdapterPosition());
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            // Returning true consumes the long press, so the click handler does not run as well.
            return true;
        }
    }

    public interface CalendarSelectionListener {
        void onItemClick(int i);

        void onItemLongClick(int i);
    }

    public CalendarContactsAdapter(Context mContext, List<UserCalendar> calendarList, CalendarSelectionListener listener) {
        this.displayMode = "normal";
        this.context = mContext;
        this.calendars = calendarList;
        this.listener = listener;
        this.selectedItems = new SparseBooleanArray();
    }

    @Override
    public void onBindViewHolder(CalendarViewHolder holder, int position) {
        String bgcolor;
        String fgcolor;
        Drawable label_d;
        UserCalendar calendar = this.calendars.get(position);
        holder.nameView.setText(calendar.getName());
        String prefs = calendar.getPrefs();
        // Full opacity is restored first because the hidden-calendar branch lowers the row
        // background's alpha to 48, and rows are recycled.
        holder.nameView.getBackground().setAlpha(255);
        if (!this.displayMode.equals("withsubanddisplay")) {
            // Gray text on light gray is kept when prefs is null, empty or lacks the keys. If only
            // the background key is missing, the foreground has already been replaced when the
            // JSONException is caught.
            String prefsFgcolor = "#888888";
            String prefsBgcolor = "#eeeeee";
            if (prefs != null) {
                if (prefs.length() > 0) {
                    try {
                        JSONObject prefs_object = new JSONObject(prefs);
                        prefsFgcolor = prefs_object.getString("calendar_fgcolor");
                        prefsBgcolor = prefs_object.getString("calendar_bgcolor");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    prefsBgcolor = "#eeeeee";
                }
            }
            // An "rgb(r, g, b)" string is converted to hex: spaces and the wrapper are stripped,
            // the string is split on commas, and each part is formatted as two lowercase hex
            // digits. For example, "rgb(255, 0, 128)" becomes "#ff0080". Other strings go to
            // Color.parseColor unchanged, and it throws IllegalArgumentException for forms it
            // cannot read.
            if (prefsFgcolor.startsWith("rgb(")) {
                String[] rgb = prefsFgcolor.replace(" ", "").replace("rgb(", "").replace(")", "").split(",");
                fgcolor = String.format("#%02x%02x%02x", Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
            } else {
                fgcolor = prefsFgcolor;
            }
            if (prefsBgcolor.startsWith("rgb(")) {
                String[] rgb = prefsBgcolor.replace(" ", "").replace("rgb(", "").replace(")", "").split(",");
                bgcolor = String.format("#%02x%02x%02x", Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
            } else {
                bgcolor = prefsBgcolor;
            }
            holder.nameView.setTextColor(Color.parseColor(fgcolor));
            holder.nameView.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(bgcolor)));
        } else if (calendar.getDisplay().equals("1")) {
            String prefsFgcolor = "#888888";
            String prefsBgcolor = "#eeeeee";
            if (prefs != null) {
                if (prefs.length() > 0) {
                    try {
                        JSONObject prefs_object = new JSONObject(prefs);
                        prefsFgcolor = prefs_object.getString("calendar_fgcolor");
                        prefsBgcolor = prefs_object.getString("calendar_bgcolor");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    prefsBgcolor = "#eeeeee";
                }
            }
            if (prefsFgcolor.startsWith("rgb(")) {
                String[] rgb = prefsFgcolor.replace(" ", "").replace("rgb(", "").replace(")", "").split(",");
                fgcolor = String.format("#%02x%02x%02x", Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
            } else {
                fgcolor = prefsFgcolor;
            }
            if (prefsBgcolor.startsWith("rgb(")) {
                String[] rgb = prefsBgcolor.replace(" ", "").replace("rgb(", "").replace(")", "").split(",");
                bgcolor = String.format("#%02x%02x%02x", Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
            } else {
                bgcolor = prefsBgcolor;
            }
            holder.nameView.setTextColor(Color.parseColor(fgcolor));
            holder.nameView.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(bgcolor)));
        } else {
            // For a hidden calendar, the text is gray, the tint is removed and the background
            // alpha drops to 48 of 255. fgcolor is also set so that the icon choice below picks
            // the gray variant.
            holder.nameView.setTextColor(Color.parseColor("#888888"));
            holder.nameView.setBackgroundTintList((ColorStateList) null);
            holder.nameView.getBackground().setAlpha(48);
            fgcolor = "#888888";
        }
        // A type of "user" gets a person icon and any other type a group icon. The gray variant is
        // used only when fgcolor exactly equals "#888888" or "#000000". For example, rgb(0,0,0)
        // formats to "#000000" and gets the gray icon, while a prefs value of "#000" keeps the
        // white icon.
        if (calendar.getType().equals("user")) {
            label_d = this.context.getResources().getDrawable(R.drawable.ic_person_white_24dp);
            if (fgcolor.equals("#888888") || fgcolor.equals("#000000")) {
                label_d = this.context.getResources().getDrawable(R.drawable.ic_person_gray_24dp);
            }
        } else {
            label_d = this.context.getResources().getDrawable(R.drawable.ic_contact_group);
            if (fgcolor.equals("#888888") || fgcolor.equals("#000000")) {
                label_d = this.context.getResources().getDrawable(R.drawable.ic_group_gray_24dp);
            }
        }
        // The icon goes in the end (right) slot, sized by the drawable's intrinsic bounds. Passing
        // null for the other slots clears any drawable left from an earlier bind.
        holder.nameView.setCompoundDrawablesWithIntrinsicBounds((Drawable) null, (Drawable) null, label_d, (Drawable) null);
        // The row is marked activated only when selectedItems holds true for this position.
        holder.itemView.setActivated(this.selectedItems.get(position, false));
    }

    @Override
    public CalendarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row gets the right layout params. RecyclerView attaches the
        // row itself, so attachToRoot is false.
        return new CalendarViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_calendar_list_contacts, parent, false));
    }

    public void setDisplayMode(String mode) {
        this.displayMode = mode;
    }

    @Override
    public int getItemCount() {
        return this.calendars.size();
    }

    @Override
    public long getItemId(int i) {
        // Item ids are the calendar's String id parsed as an int. A non-numeric id throws
        // NumberFormatException.
        return (long) Integer.parseInt(this.calendars.get(i).getId());
    }
}
