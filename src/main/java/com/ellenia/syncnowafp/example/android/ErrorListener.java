/*
 * Prints each Ident of an error list to standard output under an "onErrors: " header.
 */
package com.ellenia.syncnowafp.example.android;

import com.ellenia.syncnowafp.AfpSyncIdentifierListener;
import com.ellenia.syncnowafp.util.IdentificationResultParser;

import java.util.List;

public class ErrorListener implements IdentificationResultParser.IdentificationErrorListener {

	@Override
	public void onError(List<AfpSyncIdentifierListener.Ident> errorList) {
		// A null list prints nothing, not even the header.
		if(errorList != null) {
			System.out.println("onErrors: ");
			for(AfpSyncIdentifierListener.Ident i : errorList) {
				System.out.println(i);
			}
		}
	}
}
