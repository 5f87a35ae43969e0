/*
 * Reduces each batch of identifications to at most one chosen Ident per IdentificationMode and
 * reports the outcome to registered listeners. Error listeners are called on every batch, with
 * either the error entries or null; update listeners are called only when some mode produced a
 * choice. The chosen entries are also returned, in the order local asset, remote asset, live feed,
 * backlog feed.
 */
package com.ellenia.syncnowafp.util;

import com.ellenia.syncnowafp.AfpSyncIdentifierListener.Ident;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class IdentificationResultParser implements IdentificationProcessor
{
	/**
	 * Copy-on-write lists let listeners be added or removed while a notification loop runs; each
	 * loop iterates over a snapshot.
	 */
	private List<IdentificationUpdateListener> update_listeners = new CopyOnWriteArrayList<IdentificationUpdateListener>(); 
	private List<IdentificationErrorListener> error_listeners = new CopyOnWriteArrayList<IdentificationErrorListener>();
	
	public void addListener(IdentificationUpdateListener listener) { update_listeners.add(listener); }
	public void removeListener(IdentificationUpdateListener listener) { update_listeners.remove(listener); }
	
	public void addListener(IdentificationErrorListener listener) { error_listeners.add(listener); }
	public void removeListener(IdentificationErrorListener listener) { error_listeners.remove(listener); }
	
	public interface IdentificationUpdateListener
	{
		void onNewIdentifications(Map<IdentificationMode, Ident> updates);
	}
	
	public interface IdentificationErrorListener
	{
		void onError(List<Ident> errors);
	}
	
	@Override
	public List<Ident> processNewIdentifications(List<Ident> input_array)
	{
		// fire error listeners if there was an error
		List<Ident> errors = IdentificationFilter.filterError(input_array);
		// Error listeners run before any selection, and they never receive an empty list, only a
		// non-empty one or null.
		if (errors.size() > 0)
		{
			for (IdentificationErrorListener listener : error_listeners)
				listener.onError(errors);
		}
		else
		{
			// null tells listeners that there is no error
			for (IdentificationErrorListener listener : error_listeners)
				listener.onError(null);
		}
		
		List<Ident> selected_results = new ArrayList<Ident>();
		Map<IdentificationMode, Ident> updates = new HashMap<IdentificationMode, Ident>();
		
		// apply filtering in order to extract the relevant identifications
		
		// LOCAL_ASSET
		List<Ident> results_local_asset  = IdentificationFilter.filter(input_array, IdentificationMode.LOCAL_ASSET);
		if (results_local_asset.size() > 0)
		{
			// Local matches are not ranked; the first local result in input order is taken.
			Ident ident = results_local_asset.get(0);
			updates.put(IdentificationMode.LOCAL_ASSET, ident);
			selected_results.add(ident);
		}

		// REMOTE_ASSET
		List<Ident> results_remote_asset = IdentificationFilter.filter(input_array, IdentificationMode.REMOTE_ASSET);
		// Among remote assets the lowest ber wins, and a tie goes to the earliest entry: ber
		// values 0.2, 0.05, 0.05 pick the second entry.
		List<Ident> best_ber_remote_asset = IdentificationFilter.filterBestBER(results_remote_asset);
		if (best_ber_remote_asset.size() > 0)
		{
			Ident ident = best_ber_remote_asset.get(0);
			updates.put(IdentificationMode.REMOTE_ASSET, ident);
			selected_results.add(ident);
		}
		
		// LIVE_FEED
		List<Ident> results_remote_feed_live = IdentificationFilter.filter(input_array, IdentificationMode.REMOTE_FEED_LIVE);
		// Live feeds are ranked by latest presentation timestamp, and a tie goes to the earliest
		// entry in the input.
		List<Ident> most_recent_remote_feed_live = IdentificationFilter.filterMostRecentFeed(results_remote_feed_live);
		if (most_recent_remote_feed_live.size() > 0)
		{
			Ident ident = most_recent_remote_feed_live.get(0);
			updates.put(IdentificationMode.REMOTE_FEED_LIVE, ident);
			selected_results.add(ident);
		}
		
		// BACKLOG FEED
		List<Ident> results_remote_feed_backlog = IdentificationFilter.filter(input_array, IdentificationMode.REMOTE_FEED_BACKLOG);
		List<Ident> most_recent_remote_feed_backlog = IdentificationFilter.filterMostRecentFeed(results_remote_feed_backlog);
		if (most_recent_remote_feed_backlog.size() > 0)
		{
			Ident ident = most_recent_remote_feed_backlog.get(0);
			updates.put(IdentificationMode.REMOTE_FEED_BACKLOG, ident);
			selected_results.add(ident);
		}

		// fire update listeners passing along filtered values
		if (updates.size() > 0)			
			for (IdentificationUpdateListener listener : update_listeners)
				listener.onNewIdentifications(updates);
		
		return selected_results;
	}

}
