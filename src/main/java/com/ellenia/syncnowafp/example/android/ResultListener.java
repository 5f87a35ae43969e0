/*
 * Prints each batch of identification results to standard output, one line per identification
 * mode, as the listener for result updates.
 */
package com.ellenia.syncnowafp.example.android;

import com.ellenia.syncnowafp.AfpSyncIdentifierListener;
import com.ellenia.syncnowafp.util.IdentificationMode;
import com.ellenia.syncnowafp.util.IdentificationResultParser;

import java.util.Map;

public class ResultListener implements IdentificationResultParser.IdentificationUpdateListener {

    public void onNewIdentifications(Map<IdentificationMode, AfpSyncIdentifierListener.Ident> identResults) {

        System.out.println("onNewIdentifications:");

        // An empty map prints only the header line.
        for(Map.Entry<IdentificationMode, AfpSyncIdentifierListener.Ident> e : identResults.entrySet()) {
            System.out.println(e.toString());
        }

    }

}
