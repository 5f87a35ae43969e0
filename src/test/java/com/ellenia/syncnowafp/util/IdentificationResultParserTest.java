/*
 * Checks how IdentificationResultParser picks one Ident per IdentificationMode from a batch and
 * passes the batch's errors to its error listeners. Each test gets a fresh parser, which fills the
 * updates and errors lists through the two listeners registered by the instance initializer.
 */
package com.ellenia.syncnowafp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ellenia.syncnowafp.AfpSyncIdentifierListener.Ident;
import com.ellenia.syncnowafp.AfpSyncIdentifierListener.tContentType;
import com.ellenia.syncnowafp.AfpSyncIdentifierListener.tIdResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class IdentificationResultParserTest {

    final List<Map<IdentificationMode, Ident>> updates = new ArrayList<>();
    final List<List<Ident>> errors = new ArrayList<>();
    final IdentificationResultParser parser = new IdentificationResultParser();

    {
        // The casts choose which listener interface each method reference implements, since a
        // list's add fits both.
        parser.addListener((IdentificationResultParser.IdentificationUpdateListener) updates::add);
        parser.addListener((IdentificationResultParser.IdentificationErrorListener) errors::add);
    }

    /**
     * Builds an Ident with only the fields the parser compares: result, content type, ber and the
     * UTC presentation time.
     */
    static Ident ident(tIdResult result, tContentType type, double ber, String utc) {
        Ident ident = new Ident();
        ident.identificationResult = result;
        ident.contentType = type;
        ident.ber = ber;
        ident.presentationTimeStampUTC = utc;
        return ident;
    }

    @Test
    public void picksFirstLocalBestBerRemoteAndMostRecentFeedsAndPassesErrorsOn() {
        Ident localError = ident(tIdResult.E_IDENT_LOCAL_ERROR, tContentType.E_IDENT_NO_CONTENT, 0, null);
        Ident remoteError = ident(tIdResult.E_IDENT_REMOTE_ERROR, tContentType.E_IDENT_NO_CONTENT, 0, null);
        Ident local = ident(tIdResult.E_IDENT_LOCAL, tContentType.E_IDENT_ASSET, 0.2, null);
        Ident laterLocal = ident(tIdResult.E_IDENT_LOCAL, tContentType.E_IDENT_ASSET, 0.0, null);
        Ident worseRemote = ident(tIdResult.E_IDENT_REMOTE, tContentType.E_IDENT_ASSET, 0.2, null);
        Ident bestRemote = ident(tIdResult.E_IDENT_REMOTE, tContentType.E_IDENT_ASSET, 0.1, null);
        Ident oldLive = ident(tIdResult.E_IDENT_REMOTE, tContentType.E_IDENT_FEED_LIVE, 0, "2026-12-17T12:00:01.000");
        Ident newLive = ident(tIdResult.E_IDENT_REMOTE, tContentType.E_IDENT_FEED_LIVE, 0, "2026-12-17T12:00:09.000");
        Ident backlog = ident(tIdResult.E_IDENT_REMOTE, tContentType.E_IDENT_FEED_BACKLOG, 0, "2026-12-16T08:00:00.000");

        // For local assets, local is kept over laterLocal despite its worse ber of 0.2 against
        // 0.0, so the first one wins. For remote assets, bestRemote's ber of 0.1 beats 0.2. For
        // the live feed, newLive's later UTC time of 12:00:09 beats 12:00:01. The errors arrive in
        // one list, remote before local.
        List<Ident> selected = parser.processNewIdentifications(Arrays.asList(localError, local, worseRemote, oldLive,
                remoteError, laterLocal, bestRemote, newLive, backlog));

        assertEquals(Arrays.asList(remoteError, localError), errors.get(0));
        Map<IdentificationMode, Ident> update = updates.get(0);
        assertSame(local, update.get(IdentificationMode.LOCAL_ASSET));
        assertSame(bestRemote, update.get(IdentificationMode.REMOTE_ASSET));
        assertSame(newLive, update.get(IdentificationMode.REMOTE_FEED_LIVE));
        assertSame(backlog, update.get(IdentificationMode.REMOTE_FEED_BACKLOG));
        // The returned list holds the same picks in mode order: local asset, remote asset, live,
        // backlog.
        assertEquals(Arrays.asList(local, bestRemote, newLive, backlog), selected);
    }

    @Test
    public void aBatchWithoutErrorsTellsErrorListenersNullAndOneWithoutResultsUpdatesNobody() {
        List<Ident> selected = parser.processNewIdentifications(new ArrayList<>());

        // Error listeners still hear from an error-free batch, with null, while update listeners
        // hear nothing when no Ident was picked.
        assertNull(errors.get(0));
        assertTrue(updates.isEmpty());
        assertTrue(selected.isEmpty());
    }
}
