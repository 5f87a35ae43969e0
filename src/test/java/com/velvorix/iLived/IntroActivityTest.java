/*
 * Drives IntroActivity under Robolectric without sync. It covers the intro video handing over to
 * the menu, the menu buttons' selected images, and the event fragments that "timecode" and
 * "triggerEvent" local broadcasts show. Their timers run by advancing the main looper's clock.
 * Each test gets a freshly set-up activity and registers a 500 ms beep with ShadowMediaPlayer.
 * Afterwards it clears the LocalBroadcastManager singleton through SyncTest's helper. sendTimecode
 * is also used by SyncTest.
 */
package com.velvorix.iLived;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.velvorix.iLived.Activity.IntroActivity;
import com.velvorix.iLived.Fragments.iLivedFlashEvent;
import com.velvorix.iLived.Fragments.iLivedGoalEvent;
import com.velvorix.iLived.Fragments.iLivedMessageEvent;
import com.velvorix.iLived.Fragments.iLivedNotificationEvent;
import com.velvorix.iLived.Fragments.iLivedPhotoEvent;
import com.velvorix.iLived.Fragments.iLivedVideoEvent;
import com.velvorix.iLived.Model.iLivedEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    private final ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
    private final IntroActivity activity = controller.get();

    @Before
    public void beepPlaysHalfASecond() {
        // ShadowMediaPlayer plays only sources it has been told about. This gives the beep
        // resource a 500 ms length and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.velvorix.iLived/" + R.raw.beep1),
                new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @After
    public void dropBroadcastReceivers() throws Exception {
        SyncTest.dropLocalBroadcastManager();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private int imageOf(int id) {
        // Reads which drawable resource the button's image was created from, as Robolectric's
        // shadow recorded it.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void introVideoCompletionShowsTheMenu() {
        assertEquals(View.INVISIBLE, visibility(R.id.intro_page_main_menu));
        VideoView video = activity.findViewById(R.id.intro_page_video);
        assertTrue(video.isPlaying());

        // Calls the completion listener directly, as if the intro had played to its end.
        shadowOf(video).getOnCompletionListener().onCompletion(null);

        assertEquals(View.INVISIBLE, visibility(R.id.intro_page_video));
        assertEquals(View.VISIBLE, visibility(R.id.intro_page_bg));
        assertEquals(View.VISIBLE, visibility(R.id.intro_page_main_menu));
        // The main-menu button stays hidden; SyncTest shows it appearing once Sync is pressed.
        assertEquals(View.INVISIBLE, visibility(R.id.intro_page_main_menu_button));
    }

    @Test
    public void selfHelpAndPromoSwapToTheirSelectedImage() {
        assertEquals(R.drawable.mainmenu_btn_selfhelp_n, imageOf(R.id.intro_page_selfhelp_button));
        // Both buttons end up selected and sync stays normal, so selecting one does not clear the
        // other.
        activity.findViewById(R.id.intro_page_selfhelp_button).performClick();
        activity.findViewById(R.id.intro_page_promo_button).performClick();

        assertEquals(R.drawable.mainmenu_btn_selfhelp_s, imageOf(R.id.intro_page_selfhelp_button));
        assertEquals(R.drawable.mainmenu_btn_promo_s, imageOf(R.id.intro_page_promo_button));
        assertEquals(R.drawable.mainmenu_btn_sync_n, imageOf(R.id.intro_page_sync_button));
    }

    @Test
    public void timecodeAtEachEventStartShowsItsFragmentAndItsEndHidesIt() {
        Class<?>[] types = {iLivedPhotoEvent.class, iLivedNotificationEvent.class, iLivedFlashEvent.class,
                iLivedVideoEvent.class, iLivedGoalEvent.class, iLivedMessageEvent.class};
        // the image each event names in events.json, by the fragment's image view
        int[][] images = {{R.id.ilived_photo_event_image, R.drawable.photo_advert},
                {R.id.ilived_notification_event_image, R.drawable.notification_donate}, {}, {}, {},
                {R.id.ilived_message_event_image, R.drawable.text_callmejosh}};
        // each event's start and end second in events.json
        int[][] seconds = {{7, 9}, {10, 12}, {13, 15}, {16, 18}, {19, 24}, {25, 27}};
        // Events go in timecode order, each starting after the previous one has ended. A timecode
        // at the start second must show that fragment type, and its image where one is listed.
        // Idling for the event's length must then hide it.
        for (int i = 0; i < types.length; i++) {
            sendTimecode(activity, seconds[i][0]);
            Fragment shown = activity.getFragmentManager().findFragmentById(R.id.ilived_current_event);
            assertEquals(types[i], shown.getClass());
            assertTrue(shown.isVisible());
            if (images[i].length > 0) {
                ImageView image = shown.getView().findViewById(images[i][0]);
                assertEquals(images[i][1], shadowOf(image.getDrawable()).getCreatedFromResId());
            }
            // Event length in main-looper milliseconds. For example, the Goal event from 19 to 24
            // gives 5000 ms.
            long untilEnd = (seconds[i][1] - seconds[i][0]) * 1000L;
            if (shown instanceof iLivedGoalEvent) {
                // both fields are typed, 150 ms a character, just before the event's end hides them
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(untilEnd - 100));
                untilEnd = 100;
                assertTrue(shown.isVisible());
                assertEquals("4929 1234 5678 9012", textOf(shown, R.id.ilived_goalpug_event_credit));
                assertEquals("12/29", textOf(shown, R.id.ilived_goalpug_event_expiry));
            }

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(untilEnd));
            assertFalse(shown.isVisible());
        }
    }

    @Test
    public void messageEventReleasesItsBeepOnceItHasPlayed() {
        List<ShadowMediaPlayer> beeps = new ArrayList<>();
        // Records each MediaPlayer's shadow as it is created, so the beep's player can be
        // inspected afterwards.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps.add(shadow));

        // Timecode 25 starts the Message event. 600 ms covers the 500 ms beep, and the player must
        // then be released, which puts it in END.
        sendTimecode(activity, 25);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        assertEquals(ShadowMediaPlayer.State.END, beeps.get(0).getState());
    }

    @Test
    public void videoEventPlaysAVideoNamedWithoutExtension() {
        Intent intent = new Intent("triggerEvent");
        // Sent straight as an event with a url that has no extension. The fragment must resolve it
        // to the raw resource of that name.
        intent.putExtra("Event", new iLivedEvent("{\"url\": \"staticvideo\"}", "Video", "00:00:16:00", "00:00:18:00"));
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();

        VideoView video = activity.getFragmentManager().findFragmentById(R.id.ilived_current_event).getView()
                .findViewById(R.id.ilived_video_event_view);
        assertEquals("android.resource://com.velvorix.iLived/" + R.raw.staticvideo, shadowOf(video).getVideoURIString());
    }

    private static String textOf(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /**
     * Sends the second as a timecode and drains the main looper, so receivers and fragment
     * transactions have run before the caller asserts.
     */
    static void sendTimecode(IntroActivity activity, int second) {
        Intent intent = new Intent("timecode");
        intent.putExtra("value", second);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void flashEventBlinksTheTorchUntilPaused() throws Exception {
        CameraCharacteristics withFlash = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Camera 0 reports an available flash, so the flash event has a torch to drive.
        shadowOf(withFlash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cameras = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", withFlash);

        sendTimecode(activity, 13);
        // Two readings 50 ms apart, after the first 60 ms, must differ, which shows the torch
        // blinking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        boolean lit = shadowOf(cameras).getTorchMode("0");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(lit != shadowOf(cameras).getTorchMode("0"));

        // Pausing must leave the torch off.
        controller.pause();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }
}
