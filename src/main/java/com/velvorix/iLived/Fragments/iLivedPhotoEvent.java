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
 * Shows the image named in the event's "image" property.
 */
public class iLivedPhotoEvent extends Fragment {

    private iLivedEvent iLivedEvent = null;

    // creating a view for our event
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.ilivedphoto, parent, false);

        ImageView i = (ImageView) view.findViewById(R.id.ilived_photo_event_image);

        iLivedEvent = (iLivedEvent) getArguments().getSerializable("Event");

        try {
            // event properties to create our event
            JSONObject props = new JSONObject(iLivedEvent.getProperties());
            String imageName = props.getString("image");

            // "photo_advert.png" names the drawable photo_advert
            String rid = imageName.substring(0, imageName.lastIndexOf("."))
                    .toLowerCase();

            int resID = getActivity().getResources().getIdentifier("drawable/" + rid, null,
                    getActivity().getPackageName());

            i.setImageResource(resID);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }
}
