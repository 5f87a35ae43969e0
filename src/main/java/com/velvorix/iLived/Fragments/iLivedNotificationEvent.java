package com.velvorix.iLived.Fragments;

import com.velvorix.iLived.R;

/**
 * Shows the image named in the event's "image" property on the notification layout.
 */
public class iLivedNotificationEvent extends iLivedPhotoEvent {

    public iLivedNotificationEvent() {
        super(R.layout.ilivednotification, R.id.ilived_notification_event_image);
    }
}
