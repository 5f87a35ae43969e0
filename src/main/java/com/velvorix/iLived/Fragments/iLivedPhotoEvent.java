package com.velvorix.iLived.Fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velvorix.iLived.Model.iLivedEvent;
import com.velvorix.iLived.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the image named in the event's "image" property, on the photo layout or, for a subclass
 * such as the message and notification events, on its own layout.
 */
public class iLivedPhotoEvent extends Fragment {

    private iLivedEvent iLivedEvent = null;
    private final int layout;
    private final int imageViewId;

    public iLivedPhotoEvent() {
        this(R.layout.ilivedphoto, R.id.ilived_photo_event_image);
    }

    protected iLivedPhotoEvent(int layout, int imageViewId) {
        this.layout = layout;
        this.imageViewId = imageViewId;
    }

    // creating a view for our event
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(layout, parent, false);

        ImageView image = (ImageView) view.findViewById(imageViewId);

        iLivedEvent = (iLivedEvent) getArguments().getSerializable("Event");

        try {
            // event properties to create our event
            JSONObject props = new JSONObject(iLivedEvent.getProperties());
            String imageName = props.getString("image");

            // Strips the extension and lowercases the name to match drawable resource naming, so
            // "Star.PNG" becomes "star". A name with no dot makes lastIndexOf return -1 and
            // substring throw, and the JSONException handler does not catch that.
            String rid = imageName.substring(0, imageName.lastIndexOf("."))
                    .toLowerCase();

            // Resolves the drawable by name at runtime. Returns 0 if no drawable matches.
            int resID = getActivity().getResources().getIdentifier("drawable/" + rid, null,
                    getActivity().getPackageName());

            image.setImageResource(resID);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }
}
