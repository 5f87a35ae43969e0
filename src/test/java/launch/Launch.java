package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.ellenia.syncnowafp.util.FilmMicrophone;
import com.velvorix.iLived.Activity.IntroActivity;
import com.velvorix.iLived.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app, or an SDK example, under Robolectric, its host here (see README). The app:
 * IntroActivity plays the intro, Sync listens to the film played into the microphone in real time, and
 * what the screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void app() throws Exception {
        // the host's media: Robolectric's MediaPlayer plays what it is told about, here the Message event's beep
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.velvorix.iLived/" + R.raw.beep1),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        System.out.println("IntroActivity started, intro video playing");
        shadowOf((VideoView) activity.findViewById(R.id.intro_page_video)).getOnCompletionListener().onCompletion(null);
        System.out.println("intro video completed, menu shown: " + shown(activity, R.id.intro_page_main_menu));

        FilmMicrophone microphone = FilmMicrophone.play(0, 0);
        activity.findViewById(R.id.intro_page_sync_button).performClick();
        System.out.println("Sync pressed, listening");
        String seen = "";
        // the 20 s film, then 3 s more for the last event to end
        for (int tenth = 0; tenth < 230; tenth++) {
            if (tenth < 200) {
                microphone.feed(FilmMicrophone.film(tenth / 10.0, (tenth + 1) / 10.0));
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Fragment event = activity.getFragmentManager().findFragmentById(R.id.ilived_current_event);
            String now = "film " + (tenth + 1) / 10.0 + " s: sync status " + shown(activity, R.id.intro_page_sync_status)
                    + ", alpha view " + shown(activity, R.id.intro_page_alpha_view) + ", event "
                    + (event == null ? "none" : event.getClass().getSimpleName() + (event.isVisible() ? " shown" : " hidden"));
            if (!now.substring(now.indexOf(':')).equals(seen)) {
                System.out.println(now);
                seen = now.substring(now.indexOf(':'));
            }
        }
        activity.findViewById(R.id.intro_page_main_menu_button).performClick();
        System.out.println("Main menu pressed, menu shown: " + shown(activity, R.id.intro_page_main_menu));
    }

    /**
     * Runs the SDK example main named by -Dexample (default ContinuousLocalAndRemote) with the base
     * folder -Dbase (default stubs/examples/), while -Daudio (default stubs/cdn/demo.ce, raw PCM)
     * plays into the microphone in real time, over and over.
     */
    @Test
    public void example() throws Exception {
        String name = System.getProperty("example", "ContinuousLocalAndRemote");
        byte[] audio = Files.readAllBytes(Paths.get(System.getProperty("audio", "stubs/cdn/demo.ce")));
        FilmMicrophone microphone = FilmMicrophone.play(new byte[0]);
        Thread player = new Thread(() -> {
            int tenth = FilmMicrophone.BYTES_PER_SECOND / 10;
            for (int at = 0; !Thread.currentThread().isInterrupted(); at = (at + tenth) % (audio.length - tenth)) {
                microphone.feed(Arrays.copyOfRange(audio, at, at + tenth));
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        player.start();
        Class.forName("com.ellenia.syncnowafp.example.android." + name).getMethod("main", String.class, Context.class)
                .invoke(null, System.getProperty("base", "stubs/examples/"), RuntimeEnvironment.getApplication());
        player.interrupt();
    }

    private static boolean shown(IntroActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
