/*
 * Binds a list of calendar events to RecyclerView rows. Each bind fills in the title, a short
 * description, the calendar name, the repeat and cross-day icons, either an all-day label or start
 * and end times, and colours read from the event's prefs JSON. Taps and long presses on a row pass
 * the row's adapter position to the EventItemListener given at construction.
 */
package app.mail.attachment;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.CalendarEvent;

import com.norlerio.armorxmail.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> {

    private List<CalendarEvent> events;
    private EventItemListener listener;
    private String tag = EventAdapter.class.getSimpleName();
    
    public EventAdapter(Context context, List<CalendarEvent> events, EventItemListener listener) {
		super();
        this.events = events;
        this.listener = listener;
    }

	@Override
    public void onBindViewHolder(EventViewHolder holder, int position) {
        CalendarEvent event = events.get(position);
        
        // These flag strings are compared with equals("1"), so they must not be null; any other
        // value counts as not set.
        String allday = event.getAllday();
        String repert = event.getRepert();
        String crossday = event.getCrossday();
                
        // title
        holder.title.setText(event.getTitle());
        
        // description 
        if(event.getEventPrefs()!=null && event.getEventPrefs().trim().length() > 0){
        	// Shows at most the first 30 characters of the trimmed prefs text: a trimmed length of
        	// 41 gives substring(0, 30), and a length of 12 shows the whole text. With no prefs
        	// text the location is shown after "@ ". With neither, the text is emptied, so a
        	// recycled row keeps nothing from its last event.
        	int len = event.getEventPrefs().trim().length() > 30 ? 30 : event.getEventPrefs().trim().length();
        	holder.description.setText(event.getEventPrefs().trim().substring(0,len));
        }else{
        	if(event.getLocate()!=null && event.getLocate().length()>0){
        		holder.description.setText("@ "+event.getLocate());
        	}else{
        		holder.description.setText("");
        	}
        }
        
        // calendar name
        holder.calendarName.setText(event.getCalendarName());
        
        // repeat
        if(repert.equals("1")){
          holder.repeatIcon.setVisibility(View.VISIBLE);
        }else{
          holder.repeatIcon.setVisibility(View.GONE);
        }
        
        // cross day
        if(crossday.equals("1")){
          holder.crossdayIcon.setVisibility(View.VISIBLE);
        }else{
          holder.crossdayIcon.setVisibility(View.GONE);
        }

        // all day label, or start and end time
        if(allday.equals("1")){
          // INVISIBLE rather than GONE keeps the hidden time views taking up their space in the
          // layout.
          holder.alldayLabel.setVisibility(View.VISIBLE);
          holder.startTime.setVisibility(View.INVISIBLE);
          holder.endTime.setVisibility(View.INVISIBLE);
        }else{
          holder.alldayLabel.setVisibility(View.INVISIBLE);
          
          // Start and end must be in yyyy-MM-dd HH:mm:ss form, and only the time of day is shown:
          // a value ending in 09:30:00 becomes 09:30.
          SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");
          SimpleDateFormat stdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          
          String startTimeText = event.getStartDate();
          String endTimeText = event.getEndDate();
          // A value that does not parse is logged and its view cleared, so a recycled row shows
          // no earlier event's time.
          try {
  			startTimeText = hourFormat.format(stdFormat.parse(startTimeText));
  			holder.startTime.setText(startTimeText);
          } catch (ParseException e) {
  			e.printStackTrace();
  			Log.e(tag , "ERROR: "+  startTimeText);
  			holder.startTime.setText("");
          }
          try {
        	endTimeText = hourFormat.format(stdFormat.parse(endTimeText));
  			holder.endTime.setText(endTimeText);
          } catch (ParseException e) {
  			e.printStackTrace();
  			Log.e(tag , "ERROR: "+  endTimeText);
  			holder.endTime.setText("");
          }
          
          // Set visible here because an earlier all-day bind of the same recycled holder may have
          // hidden them.
          holder.startTime.setVisibility(View.VISIBLE);
          holder.endTime.setVisibility(View.VISIBLE);
        }
 
        
        // Used when the event has no prefs or its JSON lacks a key: white text on #6699ff.
        String calendar_fgcolor ="#ffffff";
        String calendar_bgcolor ="#6699ff";
        String prefs = event.getPrefs();
        if(prefs!=null){
	        if(prefs.length() > 0){
	        	try {
					// getString throws when a key is absent. calendar_fgcolor is read first, so if
					// only calendar_bgcolor is missing, the foreground just read is kept and the
					// background stays at its default.
					JSONObject json = new JSONObject(prefs);
					calendar_fgcolor = json.getString("calendar_fgcolor");
					calendar_bgcolor = json.getString("calendar_bgcolor");
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
 
	        // Turns an rgb() value into hex: "rgb(102, 153, 255)" loses its spaces and wrapper to
	        // become "102,153,255", then %02x gives "#6699ff". Each of the three parts must be a
	        // decimal integer.
	        if(calendar_fgcolor.startsWith("rgb(")) {
	        	String colorStrings[] = calendar_fgcolor.replace(" ", "").replace("rgb(", "").replace(")", "").split(",");
	        	calendar_fgcolor = String.format("#%02x%02x%02x",
	             		   Integer.parseInt(colorStrings[0]), 
	             		   Integer.parseInt(colorStrings[1]), 
	             		   Integer.parseInt(colorStrings[2]));
	        }
	
	        if(calendar_bgcolor.startsWith("rgb(")) {
	        	String colorStrings[] = calendar_bgcolor.replace(" ", "").replace("rgb(", "").replace(")", "").split(",");
	        	calendar_bgcolor = String.format("#%02x%02x%02x",
	             		   Integer.parseInt(colorStrings[0]), 
	             		   Integer.parseInt(colorStrings[1]), 
	             		   Integer.parseInt(colorStrings[2]));
	        }
   
        }
        
        // The background colour fills both the colour bar and the calendar name's background.
        holder.colorBar.setBackgroundColor(Color.parseColor(calendar_bgcolor));
        holder.calendarName.setTextColor(Color.parseColor(calendar_fgcolor));
        holder.calendarName.setBackgroundColor(Color.parseColor(calendar_bgcolor));
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.calendar_list_events, parent, false);

        return new EventViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    public interface EventItemListener {
        void onItemClick(int pos);
        void onItemLongClick(int pos);
    }

    public class EventViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener, View.OnClickListener {

        public TextView title;
        public TextView description;
        public TextView alldayLabel;
        public TextView calendarName;
        public TextView startTime;
        public TextView endTime;
        
        public ImageView crossdayIcon;
        public ImageView repeatIcon;
        
        public View colorBar;

        /**
         * The listeners are set once per holder on the whole row, so they read the position when
         * the event fires instead of keeping the bound one.
         */
        public EventViewHolder(View view) {
            super(view);

            title = view.findViewById(R.id.event_title);
            description = view.findViewById(R.id.event_desc);
            startTime = view.findViewById(R.id.event_start);
            endTime = view.findViewById(R.id.event_end);
            alldayLabel = view.findViewById(R.id.event_allday);
            calendarName = view.findViewById(R.id.calendar_name);
            colorBar = view.findViewById(R.id.event_color);
            repeatIcon =  view.findViewById(R.id.event_repert);
            crossdayIcon = view.findViewById(R.id.even_crossday);

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION while the holder has no
            // position, and that value is passed on unchanged.
            listener.onItemClick(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            listener.onItemLongClick(getAdapterPosition());
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            // Returning true consumes the long press, so no ordinary click fires for it as well.
            return true;
        }
    }

	@Override
	public long getItemId(int position) {		
		// Each event id must be a decimal string that fits in a long, since Long.parseLong throws
		// otherwise.
		return Long.parseLong(this.events.get(position).getId());
	}


}
