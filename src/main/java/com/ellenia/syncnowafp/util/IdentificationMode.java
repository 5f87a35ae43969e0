/*
 * Names the four identification categories that filtering and selection work by.
 */
package com.ellenia.syncnowafp.util;

public enum IdentificationMode
{
	LOCAL_ASSET,
	REMOTE_ASSET,
	REMOTE_FEED_LIVE,
	REMOTE_FEED_BACKLOG
}
