/*
 * Loads timed events from a bundled JSON asset and indexes them by their start time in whole
 * seconds, then listens for local "timecode" broadcasts carrying the current second. When a
 * received second matches an event's start, it broadcasts "triggerEvent" and starts a countdown
 * lasting the event's length, which broadcasts "exitEvent" when it runs out. Only one event is
 * current at a time: starting a different event first exits the running one, and every start or
 * exit cancels any pending countdown.
 */
package com.velvorix.iLived.Model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class iLivedEventHandler {

    private static final String TAG = "iLivedEventHandler";

    private Context context = null;

    /**
     * Keyed by the start timecode converted to whole seconds as text; two events whose starts fall
     * in the same second keep only the later one in the file.
     */
    private HashMap<String, iLivedEvent> events = new HashMap<>();

    /**
     * Set by triggerEvent and cleared by exitEvent, so it is null whenever no event is running.
     */
    private iLivedEvent currentEvent = null;

    private CountDownTimer eventExitTimer = null;

    private BroadcastReceiver timecodeReceiver = null;

    /**
     * If loading throws, receiver registration is skipped as well; both failures are only printed,
     * so the handler can exist with no events and no receiver.
     */
    public iLivedEventHandler(Context context) {
        this.context = context;
        try {
            loadEvents();
            addTimecodeReceiver();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadEvents() throws Exception {
        // Read the events file from the assets
        InputStream inputStream = context.getAssets().open("data/events.json");

        // The whole file is read into one buffer and decoded with the platform default charset.
        byte [] data = new byte[inputStream.available()];
        inputStream.read(data);
        inputStream.close();

        JSONArray jsonArray = new JSONArray(new String(data));

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);

            // The event keeps its start and end as raw timecode strings; triggerEvent converts
            // them again to get the duration.
            iLivedEvent event = new iLivedEvent(jsonObject.toString(),
                                                jsonObject.getString("type"),
                                                jsonObject.getString("start"),
                                                jsonObject.getString("end"));

            // Convert the times into seconds
            String timecode = TimecodeConverter.getInstance().convert(jsonObject.get("start").toString());

            Log.v(TAG, "Adding event at " + timecode);

            events.put(timecode, event);
        }
    }

    public HashMap<String, iLivedEvent> getEvents() {
        return events;
    }

    private void addTimecodeReceiver() {
        timecodeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives 0, which only matches an event starting at second 0.
                int timecode = intent.getIntExtra("value", 0);

                timecodeReceived(timecode);
            }
        };

        LocalBroadcastManager.getInstance(context).registerReceiver(timecodeReceiver,
                new IntentFilter("timecode"));
    }

    public void timecodeReceived(int timecode) {
        String timecodeInString = String.valueOf(timecode);
        // Seconds without an event are ignored, so a running event continues until its countdown
        // ends.
        if (events.get(timecodeInString) != null) {
            iLivedEvent event = events.get(timecodeInString);
            // Events are one instance per key, so reference comparison finds a repeat of the
            // running event; retriggering it rebroadcasts "triggerEvent" and restarts the
            // countdown at full length.
            if (currentEvent == null || event == currentEvent) {
                // No event running or the same event, (re)start it
                triggerEvent(event);

            } else
            {
                // We are in a different event.. so first exit the current one, then enter the
                // detected one
                exitEvent();

                triggerEvent(event);
            }
        }
    }

    /**
     * Cancelling first keeps an older countdown from exiting the event being started.
     */
    private void triggerEvent(iLivedEvent event) {
        if (eventExitTimer != null) {
            eventExitTimer.cancel();
            eventExitTimer = null;
        }

        currentEvent = event;
        Intent intent = new Intent("triggerEvent");
        intent.putExtra("Event", currentEvent);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        int startTime = Integer.parseInt(TimecodeConverter.getInstance().convert(currentEvent.getStart()));
        int endTime = Integer.parseInt(TimecodeConverter.getInstance().convert(currentEvent.getEnd()));

        // Example: start 00:01:05:12 is 65 and end 00:01:35:00 is 95, so the countdown runs 30000
        // ms, ticking each second.
        int durationOfEvent = endTime - startTime;

        eventExitTimer = new CountDownTimer(durationOfEvent*1000, 1000) {

            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                // We are out of the range for the current event, let's end the event
                exitEvent();
            }
        }.start();
    }

    /**
     * The "exitEvent" broadcast carries the event that just ended. currentEvent is cleared after
     * it, so a later event's start does not exit the ended one again.
     */
    private void exitEvent() {
        // Reached from both the countdown's finish and a switch to another event; cancelling stops
        // a pending countdown from sending a second exit.
        if (eventExitTimer != null) {
            eventExitTimer.cancel();
            eventExitTimer = null;
        }

        Intent intent = new Intent("exitEvent");
        intent.putExtra("Event", currentEvent);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        currentEvent = null;
    }
}
