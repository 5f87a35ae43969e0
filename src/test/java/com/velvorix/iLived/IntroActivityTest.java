package com.velvorix.iLived;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.velvorix.iLived.Activity.IntroActivity;
import com.velvorix.iLived.Fragments.iLivedFlashEvent;
import com.velvorix.iLived.Fragments.iLivedGoalEvent;
import com.velvorix.iLived.Fragments.iLivedMessageEvent;
import com.velvorix.iLived.Fragments.iLivedNotificationEvent;
import com.velvorix.iLived.Fragments.iLivedPhotoEvent;
import com.velvorix.iLived.Fragments.iLivedVideoEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    private final IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private int imageOf(int id) {
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void introVideoCompletionShowsTheMenu() {
        assertEquals(View.INVISIBLE, visibility(R.id.intro_page_main_menu));
        VideoView video = activity.findViewById(R.id.intro_page_video);
        assertTrue(video.isPlaying());

        shadowOf(video).getOnCompletionListener().onCompletion(null);

        assertEquals(View.INVISIBLE, visibility(R.id.intro_page_video));
        assertEquals(View.VISIBLE, visibility(R.id.intro_page_bg));
        assertEquals(View.VISIBLE, visibility(R.id.intro_page_main_menu));
        assertEquals(View.INVISIBLE, visibility(R.id.intro_page_main_menu_button));
    }

    @Test
    public void selfHelpAndPromoSwapToTheirSelectedImage() {
        assertEquals(R.drawable.mainmenu_btn_selfhelp_n, imageOf(R.id.intro_page_selfhelp_button));
        activity.findViewById(R.id.intro_page_selfhelp_button).performClick();
        activity.findViewById(R.id.intro_page_promo_button).performClick();

        assertEquals(R.drawable.mainmenu_btn_selfhelp_s, imageOf(R.id.intro_page_selfhelp_button));
        assertEquals(R.drawable.mainmenu_btn_promo_s, imageOf(R.id.intro_page_promo_button));
        assertEquals(R.drawable.mainmenu_btn_sync_n, imageOf(R.id.intro_page_sync_button));
    }

    @Test
    public void timecodeAtEachEventStartShowsItsFragmentAndItsEndHidesIt() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.velvorix.iLived/" + R.raw.beep1),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        Class<?>[] types = {iLivedPhotoEvent.class, iLivedNotificationEvent.class, iLivedFlashEvent.class,
                iLivedVideoEvent.class, iLivedGoalEvent.class, iLivedMessageEvent.class};
        int second = 7;
        for (Class<?> type : types) {
            sendTimecode(second);
            Fragment shown = activity.getFragmentManager().findFragmentById(R.id.ilived_current_event);
            assertEquals(type, shown.getClass());
            assertTrue(shown.isVisible());

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertFalse(shown.isVisible());
            second += 3;
        }
    }

    private void sendTimecode(int second) {
        Intent intent = new Intent("timecode");
        intent.putExtra("value", second);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
