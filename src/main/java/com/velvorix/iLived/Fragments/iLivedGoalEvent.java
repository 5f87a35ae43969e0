/*
 * Types a card number and then an expiry date into two text views one character at a time. It uses
 * a Handler that keeps reposting a single Runnable. onCreateView takes the serialized event from
 * the arguments, and onStart parses its JSON properties, places the number view and calls
 * animateText, which clears both views and schedules the first step. The Runnable shares index,
 * currentText and currentTextView with these methods. When the number is done it points them at
 * the expiry view and restarts the count, and steps stop once the fragment has no view.
 */
package com.velvorix.iLived.Fragments;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velvorix.iLived.Model.iLivedEvent;
import com.velvorix.iLived.R;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class iLivedGoalEvent extends Fragment {

    private iLivedEvent iLivedEvent = null;
    /**
     * Milliseconds between typed characters; onStart lowers it to 150 through setCharacterDelay
     * before the first step is posted.
     */
    private long delay = 500;
    private CharSequence currentText, creditCardNumber, expiryDate;
    /**
     * Number of characters the next step shows; each step shows that many and then increments it.
     */
    private int index;
    private TextView currentTextView = null;

    /**
     * Created with the constructing thread's looper, so every step runs on that thread.
     */
    private Handler handler = new Handler();

    private Runnable textViewUpdater = new Runnable() {
        public void run() {
            if (getView() != null) {

                // For a 16-character number, steps show 0, 1, up to 16 characters; after the
                // 16-character step index is 17, the check below fails, so 17 steps at 150 ms take
                // about 2.55 s.
                currentTextView.setText(currentText.subSequence(0, index++));

                if (index <= currentText.length()) {
                    handler.postDelayed(iLivedGoalEvent.this.textViewUpdater, delay);
                } else {

                    // Only the card number leads on to the expiry; when the expiry text finishes,
                    // currentText no longer equals creditCardNumber and nothing is posted again.
                    if (currentText.equals(creditCardNumber)) {

                        currentText = expiryDate;
                        index = 0;

                        TextView expiry = (TextView) getView().findViewById(R.id.ilived_goalpug_event_expiry);

                        final float scale = getActivity().getResources().getDisplayMetrics().density;
                        // 280 dp converted to pixels; at density 2.0 this is 560.5, which the cast
                        // truncates to 560. The cast below requires the view's parent to be a
                        // FrameLayout.
                        int pixels = (int) (280 * scale + 0.5);

                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) expiry.getLayoutParams();
                        params.topMargin = pixels;

                        expiry.setLayoutParams(params);

                        currentTextView = expiry;
                        handler.postDelayed(iLivedGoalEvent.this.textViewUpdater, delay);
                    }
                }
            }
        }
    };

    // creating a view for our event
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.ilivedgoal, parent, false);

        // onStart reads this event, so the fragment must be given a Serializable under the "Event"
        // key before it is shown.
        iLivedEvent = (iLivedEvent) getArguments().getSerializable("Event");

        return view;
    }

    // once the view has been created for us
    @Override
    public void onStart() {

        try {
            // event properties to create our event
            JSONObject props = new JSONObject(iLivedEvent.getProperties());
            // getString throws JSONException when either key is missing, and the catch below only
            // logs it, so no typing starts.
            creditCardNumber = props.getString("textString");
            expiryDate = props.getString("creditCardExpiration");

            setCharacterDelay(150);

            currentText = creditCardNumber;

            if (this.getView() != null) {
                TextView credit = (TextView) this.getView().findViewById(
                        R.id.ilived_goalpug_event_credit);

                final float scale = getActivity().getResources()
                        .getDisplayMetrics().density;
                // 240 dp, 40 dp above the expiry line; at density 1.5 this is 360.5, truncated to
                // 360.
                int pixels = (int) (240 * scale + 0.5);

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) credit
                        .getLayoutParams();
                params.topMargin = pixels;

                credit.setLayoutParams(params);

                currentTextView = credit;
            }

            // Called even when getView() was null above; animateText reads the view without
            // checking it.
            animateText();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        super.onStart();
    }

    private int getNavBarHeight() {
        Resources resources = getActivity().getResources();
        // getIdentifier returns 0 when the platform defines no such dimension, so the method
        // reports a height of 0.
        int resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public void animateText() {

        index = 0;

        TextView credit = (TextView) this.getView().findViewById(
                R.id.ilived_goalpug_event_credit);

        TextView expiry = (TextView) this.getView().findViewById(
                R.id.ilived_goalpug_event_expiry);

        credit.setText("");
        expiry.setText("");

        // Dropping any pending step first keeps a single chain running if animateText is called
        // again mid-typing.
        handler.removeCallbacks(textViewUpdater);
        handler.postDelayed(textViewUpdater, delay);
    }

    // Set the delay btw 2 char
    public void setCharacterDelay(long m) {
        delay = m;
    }

    // Clear the framework's child fragment manager through reflection on detach
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            Field childFragmentManager = Fragment.class
                    .getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            // Runs after super.onDetach so the framework's own detach finishes first; if the
            // platform Fragment lacks this field, the detach throws a RuntimeException.
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
