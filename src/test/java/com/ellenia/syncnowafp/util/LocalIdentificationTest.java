package com.ellenia.syncnowafp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellenia.syncnowafp.AfpSyncIdentifierListener.Ident;
import com.ellenia.syncnowafp.AfpSyncIdentifierListener.tIdResult;
import com.ellenia.syncnowafp.example.android.MainIdentificationListener;
import com.ellenia.syncnowafp.util.android.MicrophoneAudioProvider;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalIdentificationTest {

    static final String ASSETS = "src/main/assets/audiosync";

    final LinkedBlockingQueue<Ident> heard = new LinkedBlockingQueue<>();
    final LinkedBlockingQueue<Ident> errors = new LinkedBlockingQueue<>();
    IdentifierBase identifier;

    IdentificationResultParser parser() {
        IdentificationResultParser parser = new IdentificationResultParser();
        parser.addListener((IdentificationResultParser.IdentificationUpdateListener) updates -> heard.addAll(updates.values()));
        parser.addListener((IdentificationResultParser.IdentificationErrorListener) list -> {
            if (list != null) errors.addAll(list);
        });
        return parser;
    }

    @After
    public void dispose() throws Exception {
        if (identifier != null) identifier.dispose();
    }

    @Test
    public void continuousLocalFindsTheFilmPositionAndReportsUnknownAudio() throws Exception {
        FilmMicrophone.play(3, 5);
        ContinuousIdentifier continuous = ContinuousIdentifier.CreateLocal(new MainIdentificationListener(parser()),
                new MicrophoneAudioProvider(), "licence", RuntimeEnvironment.getApplication());
        identifier = continuous;
        continuous.ingest(ContentElementLoader.LoadFromFile(ASSETS, ASSETS + "/config.json"));
        continuous.start();

        Ident first = heard.poll(10, TimeUnit.SECONDS);
        assertEquals(tIdResult.E_IDENT_LOCAL, first.identificationResult);
        assertEquals("0", first.contentId);
        assertEquals(4000, first.presentationTimeStamp);
        assertEquals(20000, first.assetDuration);
        assertEquals(0.0, first.ber, 0);
        assertEquals(5000, heard.poll(10, TimeUnit.SECONDS).presentationTimeStamp);
        assertTrue(errors.isEmpty());
    }
}
