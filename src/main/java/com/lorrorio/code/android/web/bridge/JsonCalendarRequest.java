/*
 * Turns a calendar request from the page into an ACTION_EDIT intent for a calendar event, which
 * the caller starts. A request is valid only with a non-empty title and a positive start time; the
 * other fields are added to the intent only when present.
 */
package com.lorrorio.code.android.web.bridge;

import android.content.Intent;
import android.provider.CalendarContract;

import com.lorrorio.code.lib.json.JsonSpawn;

public class JsonCalendarRequest implements JsonSpawn {
    private static final long serialVersionUID = -3574989713135980853L;

    public String id;
    public String title;
    public String desc;
    public String location;
    public String url;
    public Long startTime;
    public Long endTime;
    public Boolean allDay;

    public String success;
    public String error;

    @Override
    public boolean isValid() {
        // For example, title "Meet" with startTime 0 is invalid, while the same title with
        // startTime 1 is valid.
        return title != null && title.length() > 0 && startTime != null && startTime > 0;
    }

    public boolean allDay() {
        return allDay != null && allDay;
    }

    public Intent getIntent() {
        final Intent intent = new Intent(Intent.ACTION_EDIT)
                .setType("vnd.android.cursor.item/event")
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime)
                .putExtra(CalendarContract.Events.TITLE, title);
        // The url is only used when desc is present: desc "Talk" with url "u" gives the
        // description "Talk", a newline, then "u"; a url without desc is dropped.
        if (desc != null)
            if (url != null) intent.putExtra(CalendarContract.Events.DESCRIPTION, desc+"\n"+url);
            else intent.putExtra(CalendarContract.Events.DESCRIPTION, desc);
        // A null allDay counts as false, so the all-day extra is only set for an explicit true.
        if (allDay()) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
        }
        if (endTime != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
        }
        if (location != null) {
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        }

        return intent;
    }

}
