/*
 * Renders one event as a row with an icon chosen from type, priority and status, a date-time stamp
 * and a shortened title, and turns taps into actions. A single tap opens the show screen and a
 * double tap opens the edit screen. The two are told apart through the timestamp in GUI.clickTime
 * and a static Timer shared by every row, and the single-tap action is held back until the delay
 * passes. A long press opens a dialog to edit the event, change its status (written straight to
 * the events content provider) or delete it. The context must be an Activity, since every action
 * starts one through it.
 */
package net.norridex.organizer.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import net.norridex.organizer.R;
import net.norridex.organizer.activities.EventAddActivity;
import net.norridex.organizer.activities.EventShowActivity;
import net.norridex.organizer.controllers.Tables;
import net.norridex.organizer.models.EventObject;
import net.norridex.organizer.utils.Consts;
import net.norridex.organizer.utils.GUI;

public class EventItem extends LinearLayout implements View.OnClickListener, View.OnLongClickListener, Consts {

    /**
     * Must be set through setEvent before any tap or long press is handled, since every handler
     * reads it.
     */
    private EventObject mEvent;

    private Context mContext;
    private ImageView mEventIcon;
    private TextView mEventTime, mEventTitle;
    /**
     * Static, so at most one pending single-tap timer exists across all rows, and a second tap on
     * any row cancels it.
     */
    private static Timer clickTimer = null;
    private static TimerTask clickTask;
    private static final int TEXT_LENGTH = 100;

    public EventItem(Context context) {
        this(context, null);
    }

    public EventItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_event, this, true);

        mEventIcon = ((ImageView) findViewById(R.id.item_event_icon));
        mEventTime = ((TextView) findViewById(R.id.item_event_time));
        mEventTitle = ((TextView) findViewById(R.id.item_event_title));

        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    public EventObject getEvent() {
        return mEvent;
    }

    public void setEvent(EventObject event) {
        mEvent = event;
        // The view id becomes the event id, so the row can be looked up by id.
        setId(mEvent.mId);
        setEventIcon(mEvent.mType, mEvent.mPriority, mEvent.mStatus);
        setEventTime(mEvent.mStartTime);
        setEventText(mEvent.mTitle);
    }

    public void setEventIcon(int type, int priority, int status) {
        // Only status % 4 picks the icon, and type and priority must be valid indexes of
        // EVENT_ICONS.
        mEventIcon.setImageResource(EventObject.EVENT_ICONS[type][priority][status % 4]);
    }

    public void setEventTime(long time) {
        // Shows the day without padding, a two-digit month, then 24-hour time, so 5 March 09:07
        // appears as 5.03 over 09:07 on two lines.
        mEventTime.setText(String.format("%1$te.%1$tm\n%1$tH:%1$tM", time));
    }

    public void setEventText(String text) {
        // Titles over 100 characters are cut to the first 100 plus an ellipsis character, so a
        // 150-character title shows 101. The text must not be null.
        if (text.length() > TEXT_LENGTH) {
            mEventTitle.setText(text.substring(0, TEXT_LENGTH) + '\u2026');
        } else
            mEventTitle.setText(text);
    }

    @Override
    public void onClick(View view) {

        // With no recorded first tap, the delta stays at Long.MAX_VALUE and can never be below the
        // delay.
        long delta = Long.MAX_VALUE;
        if (GUI.clickTime != 0)
            delta = Calendar.getInstance().getTimeInMillis() - GUI.clickTime;

        // A second tap within the delay cancels the pending single-tap timer, so only the editor
        // opens. clickTime goes back to 0 so that a third tap starts a new pair.
        if (delta < GUI.CLICK_DELAY) {
            if (clickTimer != null)
                clickTimer.cancel();
            GUI.clickTime = 0;
            onDoubleClick();
        } else {
            // On a first tap, record its time and schedule the single-tap action; if no second tap
            // arrives in time, ClickTask runs it.
            GUI.clickTime = Calendar.getInstance().getTimeInMillis();

            clickTimer = new Timer();
            clickTask = new ClickTask();
            // The single-tap action is deferred 500 ms; ClickTask hands it to the UI thread.
            clickTimer.schedule(clickTask, GUI.CLICK_DELAY);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // The dialog is built anew on each long press. Returning true consumes the press, so no
        // click follows it.
        final Dialog mEditDialog = new Dialog(mContext);
        mEditDialog.setTitle(mEvent.mTitle);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.dialog_event, null);

        Button dialog_event_edit = (Button) root.findViewById(R.id.dialog_event_edit);
        final Spinner dialog_event_status = (Spinner) root.findViewById(R.id.dialog_event_status);
        Button dialog_event_delete = (Button) root.findViewById(R.id.dialog_event_delete);
        Button dialog_event_cancel = (Button) root.findViewById(R.id.dialog_event_cancel);

        dialog_event_edit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();

                intent.setClass(mContext, EventAddActivity.class);
                // "request_int" carries the event id. REQUEST_EDIT is shared by show and edit.
                intent.putExtra("request_int", mEvent.mId);
                ((Activity) mContext).startActivityForResult(intent, REQUEST_EDIT);
                mEditDialog.dismiss();
            }
        });

        ArrayAdapter<String> statusesAdapter = new ArrayAdapter<String>(mContext,
                android.R.layout.simple_spinner_item, EventObject.getEventStatusesByType(mEvent.mType));
        statusesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dialog_event_status.setAdapter(statusesAdapter);
        // The spinner position corresponds to status % 4, the same part that picks the icon.
        dialog_event_status.setSelection(mEvent.mStatus % 4);
        dialog_event_status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ContentValues values = new ContentValues();
                // Keeps the part of status above the remainder and puts the chosen position in its
                // place: with status 6 and position 1, 6 - 2 = 4 and 4 | 1 = 5. The OR acts as
                // addition while position is below 4.
                values.put("status", (mEvent.mStatus - (mEvent.mStatus % 4)) | position);
                // Updates the row by id directly in the provider; mEvent itself is not changed
                // here.
                mContext.getContentResolver().update(Tables.Events.CONTENT_URI, values, "_id = " + mEvent.mId, null);
                GUI.updateViewsEvents(mContext);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        dialog_event_delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
                ab.setTitle(mContext.getString(R.string.delete) + "?");
                ab.setMessage(mEvent.mTitle);
                ab.setIcon(R.drawable.ic_menu_delete);

                ab.setPositiveButton(mContext.getString(R.string.ok), new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GUI.deleteEvent(mContext, mEvent.mId);
                    }
                });
                // Delete all is offered only for repeating events and removes every event sharing
                // mRepeatId.
                if (mEvent.mRepeatType > 0) {
                    ab.setNeutralButton(mContext.getString(R.string.delete_all), new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GUI.deleteEvents(mContext, mEvent.mRepeatId);
                        }
                    });
                }
                ab.setNegativeButton(mContext.getString(R.string.cancel), new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                ab.create();
                ab.show();

                // The action dialog closes right away, and the confirmation stays up on its own.
                mEditDialog.dismiss();
            }
        });

        dialog_event_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditDialog.dismiss();
            }
        });

        mEditDialog.setContentView(root);
        mEditDialog.show();

        return true;
    }

    /**
     * Started through the Activity with REQUEST_EDIT, so its result returns to that Activity's
     * onActivityResult.
     */
    public boolean onSingleClick() {
        Intent intent = new Intent();
        intent.setClass(mContext, EventShowActivity.class);
        intent.putExtra("request_int", mEvent.mId);
        ((Activity) mContext).startActivityForResult(intent, REQUEST_EDIT);
        return true;
    }

    public boolean onDoubleClick() {
        Intent intent = new Intent();
        intent.setClass(mContext, EventAddActivity.class);
        intent.putExtra("request_int", mEvent.mId);
        ((Activity) mContext).startActivityForResult(intent, REQUEST_EDIT);
        return true;
    }

    protected class ClickTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's background thread. Cancelling lets that thread end after this
            // task, and the activity launch is posted to the UI thread.
            clickTimer.cancel();
            ((Activity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    onSingleClick();
                }
            });
        }
    }
}
