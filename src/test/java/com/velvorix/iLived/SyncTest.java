/*
 * Runs the Sync button end to end under Robolectric. FilmMicrophone plays film audio into the
 * microphone, and the activity identifies it and turns positions into timecodes that show event
 * fragments. Identification does not complete inside a single looper idle. So waitFor polls a
 * condition while idling the main looper, and fails after 20 s of wall-clock time.
 * IntroActivityTest reuses dropLocalBroadcastManager, and this class reuses its sendTimecode.
 */
package com.velvorix.iLived;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.ellenia.syncnowafp.util.FilmMicrophone;
import com.velvorix.iLived.Activity.IntroActivity;
import com.velvorix.iLived.Fragments.iLivedNotificationEvent;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private final ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
    private final IntroActivity activity = controller.get();

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private Fragment currentEvent() {
        return activity.getFragmentManager().findFragmentById(R.id.ilived_current_event);
    }

    /**
     * LocalBroadcastManager is a process-wide singleton that keeps the receivers of earlier tests'
     * activities and event handlers; each test starts with a new one.
     */
    @After
    public void dropBroadcastReceivers() throws Exception {
        dropLocalBroadcastManager();
    }

    /**
     * Clears the private static mInstance field, so the next getInstance builds a manager with no
     * receivers.
     */
    static void dropLocalBroadcastManager() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Sleeps 20 ms and idles the main looper between checks so results posted to it get to run. A
     * condition that never holds fails with "timed out".
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void syncListensIdentifiesTheFilmAndShowsItsEvents() throws Exception {
        // identified positions 1 s to 4 s are timecodes 7 to 10: the Photo event, then Notification
        FilmMicrophone.play(0, 4.2);
        // Pressing Sync hides the menu and shows the main-menu button and a status image that
        // animates endlessly while listening.
        activity.findViewById(R.id.intro_page_sync_button).performClick();

        assertEquals(View.INVISIBLE, visibility(R.id.intro_page_main_menu));
        assertEquals(View.VISIBLE, visibility(R.id.intro_page_main_menu_button));
        ImageView status = activity.findViewById(R.id.intro_page_sync_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(Animation.INFINITE, status.getAnimation().getRepeatCount());

        // Once Notification is shown, the status switches to the achieved image and its animation
        // is cleared. The alpha view is still hidden.
        waitFor(() -> currentEvent() instanceof iLivedNotificationEvent);
        assertEquals(R.drawable.mainmenu_ind_sync_achieved, shadowOf(status.getDrawable()).getCreatedFromResId());
        assertNull(status.getAnimation());
        assertEquals(View.INVISIBLE, visibility(R.id.intro_page_alpha_view));

        // the status holds 5 s, then fades for 1 s and shows the alpha view
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(View.VISIBLE, visibility(R.id.intro_page_alpha_view));
    }

    /** Presses Sync and waits until the microphone has been heard. */
    private FilmMicrophone syncing() throws Exception {
        // Half a second of film. Tests that use this only need the microphone to have been read to
        // its end.
        FilmMicrophone microphone = FilmMicrophone.play(0, 0.5);
        activity.findViewById(R.id.intro_page_sync_button).performClick();
        waitFor(microphone::finished);
        return microphone;
    }

    @Test
    public void mainMenuButtonStopsSyncAndBringsTheMenuBack() throws Exception {
        FilmMicrophone microphone = syncing();

        activity.findViewById(R.id.intro_page_main_menu_button).performClick();

        // released comes true once the activity has let go of the microphone.
        waitFor(microphone::released);
        assertEquals(View.VISIBLE, visibility(R.id.intro_page_main_menu));
        assertEquals(View.INVISIBLE, visibility(R.id.intro_page_main_menu_button));
    }

    @Test
    public void pauseStopsSyncAndDropsTheReceiversUntilResumed() throws Exception {
        FilmMicrophone microphone = syncing();

        controller.pause();

        waitFor(microphone::released);
        // Timecode 7, the Photo event's start, shows nothing while paused because the receivers
        // are unregistered. After resume the same timecode shows the event again.
        IntroActivityTest.sendTimecode(activity, 7);
        assertNull(currentEvent());

        controller.resume();
        IntroActivityTest.sendTimecode(activity, 7);
        assertTrue(currentEvent().isVisible());
    }
}
