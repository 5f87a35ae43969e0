/*
 * Receives a remote request's reply text or error message, matched by the request's token.
 */
package com.ellenia.syncnowafp;

public interface RemoteIdentificationReplyResponder {
	abstract public void onRemoteIdentificationReply(long token, String reply_json_string);
	abstract public void onRemoteIdentificationReplyError(long token, String error_string);
}
