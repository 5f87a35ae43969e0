/*
 * Shares the setup of the identification tests. listener() joins an IdentificationResultParser to
 * a MainIdentificationListener as the app does, putting picked results on heard and errors on
 * errors and counting session begins and ends. ingested records the identifier so the @After
 * method disposes of it even when a test fails.
 */
package com.ellenia.syncnowafp.util;

import com.ellenia.syncnowafp.AfpSyncIdentifierListener.Ident;
import com.ellenia.syncnowafp.example.android.MainIdentificationListener;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;

/** What identification tests share: a listener joined as the app joins it, what it heard, and its identifier disposed after. */
public abstract class Listening {

    static final String ASSETS = "src/main/assets/audiosync";

    final LinkedBlockingQueue<Ident> heard = new LinkedBlockingQueue<>();
    final LinkedBlockingQueue<Ident> errors = new LinkedBlockingQueue<>();
    final AtomicInteger sessionsBegun = new AtomicInteger();
    final AtomicInteger sessionsEnded = new AtomicInteger();
    final IdentificationResultParser parser = new IdentificationResultParser();
    IdentifierBase identifier;

    IdentifierListener listener() {
        // Each call adds two more parser listeners, so a second call in one test would put every
        // result on the queues twice.
        parser.addListener((IdentificationResultParser.IdentificationUpdateListener) updates -> heard.addAll(updates.values()));
        parser.addListener((IdentificationResultParser.IdentificationErrorListener) list -> {
            // The parser passes null for a batch without errors, so only real lists are queued.
            if (list != null) errors.addAll(list);
        });
        return new MainIdentificationListener(parser) {
            @Override
            public void onAudioIdentificationSessionBegin() {
                sessionsBegun.incrementAndGet();
            }

            @Override
            public void onAudioIdentificationSessionEnd() {
                sessionsEnded.incrementAndGet();
            }
        };
    }

    <T extends IdentifierBase> T ingested(T made) throws Exception {
        identifier = made;
        // Ingests the app's own config and content element before the test starts the identifier.
        made.ingest(ContentElementLoader.LoadFromFile(ASSETS, ASSETS + "/config.json"));
        return made;
    }

    @After
    public void dispose() throws Exception {
        if (identifier != null) identifier.dispose();
    }
}
