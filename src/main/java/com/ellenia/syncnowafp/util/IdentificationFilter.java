/*
 * Selects subsets of one batch of Ident results: by identification result and content type, by
 * error status, by lowest BER, or by latest presentation timestamp. Each public method builds a
 * new list and keeps input order within each criterion, so a caller taking element 0 gets the
 * earliest matching entry. Selection criteria are small predicate objects that all run through one
 * shared loop.
 */
package com.ellenia.syncnowafp.util;

import com.ellenia.syncnowafp.AfpSyncIdentifierListener.Ident;
import com.ellenia.syncnowafp.AfpSyncIdentifierListener.tContentType;
import com.ellenia.syncnowafp.AfpSyncIdentifierListener.tIdResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;

public class IdentificationFilter
{
	/**
	 * Returns a new list of the elements the predicate accepts, in input order; an empty target
	 * gives an empty list.
	 */
	private static <T> List<T> filterUsingPredicate( List<T> target, IPredicate<T> predicate)
	{
		List<T> result = new ArrayList<T>();
	    for (T element: target)
	    	if (predicate.apply(element))
		            result.add(element);

	    return result;
	}
	
	/**
	 * Maps the mode to one predicate: the local mode matches on result alone, and the remote modes
	 * also require the matching content type. A mode with no case adds no predicate, so its result
	 * is empty.
	 */
	public static List<Ident> filter(List<Ident> input_array, IdentificationMode mode)
	{
		List<IPredicate<Ident>> predicates = new ArrayList<IPredicate<Ident>>();
		switch (mode)
		{
		case LOCAL_ASSET:
			predicates.add(new IsIdResultPredicate(tIdResult.E_IDENT_LOCAL));
			break;
		case REMOTE_ASSET:
			predicates.add(new IsIdResultAndContentTypePredicate(tIdResult.E_IDENT_REMOTE, tContentType.E_IDENT_ASSET));
			break;
		case REMOTE_FEED_LIVE:
			predicates.add(new IsIdResultAndContentTypePredicate(tIdResult.E_IDENT_REMOTE, tContentType.E_IDENT_FEED_LIVE));
			break;
		case REMOTE_FEED_BACKLOG:
			predicates.add(new IsIdResultAndContentTypePredicate(tIdResult.E_IDENT_REMOTE, tContentType.E_IDENT_FEED_BACKLOG));
			break;
		default:
			break;
		}

		// Results from each predicate are concatenated; with one predicate per mode this is just
		// that predicate's matches.
		List<Ident> result = new ArrayList<Ident>();
		for (IPredicate<Ident> predicate : predicates)
			result.addAll(filterUsingPredicate(input_array, predicate));
		
		return result;
	}
	
	/**
	 * Collects remote errors first, then local errors, so the output is grouped by kind rather
	 * than kept in input order.
	 */
	public static List<Ident> filterError(List<Ident> input_array)
	{
		List<IPredicate<Ident>> predicates = new ArrayList<IPredicate<Ident>>();
		predicates.add(new IsIdResultPredicate(tIdResult.E_IDENT_REMOTE_ERROR));
		predicates.add(new IsIdResultPredicate(tIdResult.E_IDENT_LOCAL_ERROR));

		List<Ident> result = new ArrayList<Ident>();
		for (IPredicate<Ident> predicate : predicates)
			result.addAll(filterUsingPredicate(input_array, predicate));
		
		return result;
	}
	
	/**
	 * Returns every entry tied for the lowest ber, in input order; for ber values 0.3, 0.1, 0.1 it
	 * returns the two 0.1 entries. Ties are found by exact == on the double.
	 */
	public static List<Ident> filterBestBER(List<Ident> array)
	{
		List<Ident> result = new ArrayList<Ident>();
		try
		{
			// Collections.min throws NoSuchElementException on an empty list, and the catch below
			// turns that into the empty result.
			Ident bestBerElement = Collections.min(array, new Comparator<Ident>() {
			    @Override
			    public int compare(Ident lhs, Ident rhs) {
			        return Double.compare(lhs.ber, rhs.ber);
			    }
			});
			
			for (Ident element : array)
				if (element.ber == bestBerElement.ber)
					result.add(element);

		}
		catch (NoSuchElementException e)
		{
			// Just return empty result
		}
		
		return result;
	}

	/**
	 * Returns every entry sharing the latest presentationTimeStampUTC, in input order. An empty
	 * input gives an empty list.
	 */
	public static List<Ident> filterMostRecentFeed(List<Ident> array)
	{
		List<Ident> result = new ArrayList<Ident>();
		try
		{
			// Ordering uses the timestamp's compareTo, while the tie check below uses equals;
			// entries kept are those equal to the maximum found here.
			Ident mostRecentElement = Collections.max(array, new Comparator<Ident>() {
			    @Override
			    public int compare(Ident lhs, Ident rhs) {
			        return lhs.presentationTimeStampUTC.compareTo(rhs.presentationTimeStampUTC);
			    }
			});
			
			for (Ident element : array)
				if (element.presentationTimeStampUTC.equals(mostRecentElement.presentationTimeStampUTC))
					result.add(element);

		}
		catch (NoSuchElementException e)
		{
			// Just return empty result
		}
		
		return result;
	}

	
	private interface IPredicate<T> { boolean apply(T type); }
	
	/**
	 * Matches on identification result alone and ignores content type; used for the local mode and
	 * for both error kinds.
	 */
	private static class IsIdResultPredicate implements IPredicate<Ident> {

		private final tIdResult result_type;
		
		public IsIdResultPredicate(tIdResult result_type)
		{
			this.result_type = result_type;
		}
		@Override
		public boolean apply(Ident ident) 
		{
			return ident.identificationResult == result_type;
		}
	}
	
	/**
	 * Requires both the identification result and the content type to match; used for the three
	 * remote modes.
	 */
	private static class IsIdResultAndContentTypePredicate implements IPredicate<Ident> {

		private final tIdResult result_type;
		private final tContentType content_type;
		
		public IsIdResultAndContentTypePredicate(tIdResult result_type, tContentType content_type)
		{
			this.result_type = result_type;
			this.content_type = content_type;
		}
		@Override
		public boolean apply(Ident ident) 
		{
			return ident.identificationResult == result_type && ident.contentType == content_type;
		}
	}
}
