/*
 * Plays a video stored as a raw resource and, when the event asks for it, pulses the vibrator
 * while it plays. onCreateView reads the event's JSON properties, maps the "url" name to a raw
 * resource id, starts the VideoView and records the vibrate flag. onStart uses that flag to start
 * a CountDownTimer that toggles vibration on each tick. onPause cancels the timer and any
 * vibration and clears both fields, so a later onStart can begin again.
 */
package com.velvorix.iLived.Fragments;

import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.velvorix.iLived.Model.iLivedEvent;
import com.velvorix.iLived.R;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class iLivedVideoEvent extends Fragment {

    private iLivedEvent iLivedEvent = null;
    /**
     * Stays false when the properties have no "vibrate" entry or it is JSON null; onCreateView
     * sets it before onStart reads it.
     */
    private boolean shouldVibrate = false;
    private CountDownTimer vibrateTimer = null;
    private Vibrator v = null;

    // creating a view for our event
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.ilivedvideo, parent, false);

        VideoView video = (VideoView) view.findViewById(R.id.ilived_video_event_view);

        iLivedEvent = (iLivedEvent) getArguments().getSerializable("Event");

        try {
            // event properties to create our event
            JSONObject props = new JSONObject(iLivedEvent.getProperties());

            if (!props.isNull("vibrate")) {
                shouldVibrate = props.getBoolean("vibrate");
            }

            // A missing "url" throws JSONException, which is only logged, and the view is returned
            // without a video.
            String videoName = props.getString("url");

            // Strips the extension, if any, and lowercases the name to match raw resource naming.
            int extension = videoName.lastIndexOf(".");
            // For example "Intro.MP4" becomes "intro", and "clip" with no dot stays "clip".
            String rid = videoName.substring(0, extension < 0 ? videoName.length() : extension)
                    .toLowerCase();

            // Looks the name up among the app's raw resources; the result is 0 when no resource
            // has that name.
            int resID = getActivity().getResources().getIdentifier("raw/" + rid, null,
                    getActivity().getPackageName());

            // Builds an android.resource URI from the package name and the numeric resource id.
            video.setVideoURI(Uri.parse("android.resource://"
                    + getActivity().getPackageName() + "/" + resID));

            video.requestFocus();

            video.start();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    // once the view has been created for us
    @Override
    public void onStart() {

        if (shouldVibrate) {
            startVibrateTimer();
        }

        super.onStart();
    }

    @Override
    public void onPause() {

        if (vibrateTimer != null) {
            vibrateTimer.cancel();
            // Nulling the field lets startVibrateTimer create a fresh timer on the next onStart.
            vibrateTimer = null;
        }

        if (v != null) {
            v.cancel();
            v = null;
        }

        super.onPause();
    }

    // Vibration for "shouldVibrate" true
    private void startVibrateTimer() {

        // The null check stops a second timer from starting if onStart runs again without an
        // onPause in between.
        if (vibrateTimer == null) {
            // Runs for 8000 ms with a tick every 50 ms; ticks alternate between starting a 50 ms
            // vibration and cancelling it, giving about 80 short pulses.
            vibrateTimer = new CountDownTimer(10000 - 2000, 50) {
                public void onTick(long millisUntilFinished) {

                    if (shouldVibrate) {

                        // v is the on/off state: non-null means a vibration was started on the
                        // previous tick.
                        if (v != null) {
                            vibrateOff();
                        } else {
                            vibrateOn();
                        }
                    }
                }

                public void onFinish() {
                }
            }.start();
        }
    }

    private void vibrateOn() {
        v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(50);
    }

    private void vibrateOff() {
        v.cancel();
        v = null;
    }

    // Clear the framework's child fragment manager through reflection on detach
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            Field childFragmentManager = Fragment.class
                    .getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            // Runs after super.onDetach; a platform Fragment without this field makes the detach
            // throw a RuntimeException.
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
