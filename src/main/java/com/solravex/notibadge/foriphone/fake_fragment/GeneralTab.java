/*
 * Builds the today page once, in the constructor: it fills in the time and date, then reads up to
 * five upcoming calendar events into ll_events. Only updateTime is public, so later refreshes
 * update the clock and date but not the event list, which stays as it was read at construction.
 * Events flow from the calendar provider through readEvents into EventModel objects, and
 * showEvents turns each one into an inflated text line.
 */
package com.solravex.notibadge.foriphone.fake_fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solravex.notibadge.foriphone.R;
import com.solravex.notibadge.foriphone.custom.StatusBar;
import com.solravex.notibadge.foriphone.instance.ContextSessionData;
import com.solravex.notibadge.foriphone.model.EventModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The panel's today page: the time, the date and the coming calendar events.
 */
public class GeneralTab extends LinearLayout {
    private static final int MAX_EVENTS = 5;
    private TextView tv_time, tv_date;
    private LinearLayout ll_events;

    public GeneralTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.general_tab_layout, this);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_date = (TextView) findViewById(R.id.tv_date);
        ll_events = (LinearLayout) findViewById(R.id.ll_events);
        updateTime();
        showEvents(readEvents());
    }

    public void updateTime() {
        Date now = new Date();
        tv_time.setText(StatusBar.formatTime(now, ContextSessionData.getInstance(getContext()).time_format));
        // The date shows the full weekday name, the day of the month and the full month name in
        // the device language. The time reuses the status bar's format so the two match.
        tv_date.setText(new SimpleDateFormat("EEEE, d MMMM", Locale.getDefault()).format(now));
    }

    private ArrayList<EventModel> readEvents() {
        ArrayList<EventModel> events = new ArrayList<>();
        // Without calendar permission the list stays empty and the page shows the no-events line
        // instead of querying.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return events;
        }
        String[] projection = {CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND,
                CalendarContract.Events.DESCRIPTION, CalendarContract.Events._ID};
        // Asks only for events starting now or later, earliest first; the reading loop stops after
        // MAX_EVENTS of them.
        Cursor cursor = getContext().getContentResolver().query(CalendarContract.Events.CONTENT_URI, projection,
                CalendarContract.Events.DTSTART + " >= ?", new String[]{String.valueOf(System.currentTimeMillis())},
                CalendarContract.Events.DTSTART + " ASC");
        if (cursor == null) {
            return events;
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE d MMM, HH:mm", Locale.getDefault());
        while (cursor.moveToNext() && events.size() < MAX_EVENTS) {
            // Column indexes follow the projection order: 0 title, 1 start, 2 end, 3 description,
            // 4 id.
            events.add(new EventModel(cursor.getString(0), format.format(new Date(cursor.getLong(1))),
                    format.format(new Date(cursor.getLong(2))), cursor.getString(3), cursor.getString(4)));
        }
        cursor.close();
        return events;
    }

    private void showEvents(ArrayList<EventModel> events) {
        ll_events.removeAllViews();
        if (events.isEmpty()) {
            addEventLine("No upcoming events");
        }
        for (EventModel event : events) {
            addEventLine(event.getNameOfEvent() + "\n" + event.getStartDatesEvent() + " - " + event.getEndDatesEvent());
        }
    }

    private void addEventLine(String text) {
        // With a null root the inflated view is the layout's own root, so item_event_layout must
        // have a TextView as its root for this cast to work.
        TextView line = (TextView) inflate(getContext(), R.layout.item_event_layout, null);
        line.setText(text);
        ll_events.addView(line);
    }
}
