/*
 * Contract for reducing one batch of identifications to a selected subset.
 */
package com.ellenia.syncnowafp.util;

import com.ellenia.syncnowafp.AfpSyncIdentifierListener.Ident;

import java.util.List;

public interface IdentificationProcessor
{
	List<Ident> processNewIdentifications(List<Ident> identificationUpdate); 
}
