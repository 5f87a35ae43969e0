/*
 * Sends each execute call as an HTTP POST of a string body marked as JSON and reports the outcome
 * to a responder. execute queues doInBackground on the executor and returns at once.
 * doInBackground builds the /v2/identify URL, PostHttp sends it and hands back the body only on
 * status 200, and convertInputStreamToString reads that body into text. The reply text, or any
 * exception's message, goes back with the caller's token on the executor's thread.
 */
package com.ellenia.syncnowafp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.concurrent.Executor;

	class ServerDataController
	{
		public ServerDataController(final Executor executor,
									final RemoteIdentificationReplyResponder responder,
									final AfpSyncIdentifier.SystemInformation system_information,
									final boolean enable_demographics)
		{
			this.executor = executor;
			// Weak so pending requests don't keep the responder alive; each callback re-reads it
			// and skips the call if it has been collected.
			this.responder_weak_reference = new WeakReference<RemoteIdentificationReplyResponder>(responder);
			this.system_information = system_information;
			this.enable_demographics = enable_demographics;
		}

		public void execute (final String host_name, final String credentials, final String tenant_name, final String data, final long tokenId, final long cardinality)
		{
			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					doInBackground(host_name, credentials, tenant_name, data, tokenId, cardinality);
				}
			};

			executor.execute(runnable);
		}

		private void doInBackground(final String host_name, final String credentials, final String tenant_name, final String data, final long tokenId, final long cardinality)
		{
			try
			{
				final StringBuilder buf = new StringBuilder();

				// Scheme. If no scheme given, assume HTTPS if credentials present and HTTP without
				if (!(host_name.startsWith("http://") || host_name.startsWith("https://"))) {
					if (credentials.isEmpty() == true) {
						buf.append("http://");
					} else {
						buf.append("https://");
					}
				}
				// Host name
				buf.append(host_name);
				// Path
				buf.append("/v2/identify");
				// Instance
				buf.append("?i=");
				buf.append(URLEncoder.encode(system_information.uuid, "utf-8"));
				// Tenant
				buf.append("&t=");
				// URLEncoder escapes each value, so a tenant like "a b&c" becomes "a+b%26c" and
				// cannot break the query string.
				buf.append(URLEncoder.encode(tenant_name, "utf-8"));
				// Manufacture demographics if enabled
				if (enable_demographics) {
					// SDK
					buf.append("&r=");
					buf.append(URLEncoder.encode(system_information.sdk_revision, "utf-8"));
					// Architecture
					buf.append("&a=");
					buf.append(URLEncoder.encode(system_information.architecture, "utf-8"));
					// Operating system
					buf.append("&v=");
					buf.append(URLEncoder.encode(system_information.os_version, "utf-8"));
					// Platform
					buf.append("&p=");
					buf.append(URLEncoder.encode(system_information.device_id, "utf-8"));
					// Device
					buf.append("&d=");
					buf.append(URLEncoder.encode(system_information.device_name, "utf-8"));
					// Cardinality
					buf.append("&l=");
					// A long needs no escaping; e.g. 3 appends "&l=3".
					buf.append(cardinality);
				}

				// PostHttp
				final InputStream istream = PostHttp(new URL(buf.toString()), credentials, tokenId, data);
				// Stays empty if PostHttp gives back no stream, so the responder then gets an
				// empty reply rather than an error.
				String str = "";
				if (istream != null)
				{
					str = convertInputStreamToString(istream);
				}

				{
					final RemoteIdentificationReplyResponder responder = responder_weak_reference.get();
					if (responder != null)
					{
						responder.onRemoteIdentificationReply(tokenId, str);
					}
				}
			}
			catch (Exception e)
			{
				final RemoteIdentificationReplyResponder responder = responder_weak_reference.get();
				if (responder != null)
				{
					// Non-200 statuses arrive here too, as PostHttp's messages such as "Server
					// Error: 404" or "Network Error".
					responder.onRemoteIdentificationReplyError(tokenId, e.getMessage());
				}
			}
		}

		private InputStream PostHttp(final URL url, final String credentials, final long tokenId, final String data) throws IOException
		{
			// Open connection
			final URLConnection con = url.openConnection();
			// setRequestMethod and getResponseCode need an HttpURLConnection.
			if (!(con instanceof HttpURLConnection)) {
				throw new IOException("Not an HTTP connection");
			}
			HttpURLConnection http_connection = (HttpURLConnection)con;
			int response_code;
			InputStream return_response_istream = null;
			try {
				http_connection.setAllowUserInteraction(false);
				http_connection.setInstanceFollowRedirects(true);
				http_connection.setDoOutput(true);
				http_connection.setRequestMethod("POST");
				http_connection.setRequestProperty("Content-Type", "application/json");
				http_connection.setRequestProperty("Accept", "application/json");
				// Header value is device_id/uuid/token with the token in hex, e.g. token 255 gives
				// ".../ff".
				http_connection.setRequestProperty("X-Request-Identifier", String.format("%s/%s/%s", system_information.device_id, system_information.uuid, Long.toHexString(tokenId)));
				// A stalled connect or read fails after 30000 ms and becomes "Network Error"
				// below.
				http_connection.setReadTimeout(30000);
				http_connection.setConnectTimeout(30000);
				if (credentials.isEmpty() == false) {
					// Credentials go verbatim after "Basic "; this class does no encoding of them.
					http_connection.setRequestProperty("Authorization", "Basic " + credentials);
				}
				OutputStream out = http_connection.getOutputStream();
				out.write(data.getBytes());
				out.flush();

				response_code = http_connection.getResponseCode();
				// Only exactly 200 is success; 204 or other 2xx codes take the error path below.
				if (response_code == 200) {
					return_response_istream = http_connection.getInputStream();
				}
			}
			catch (Exception e) {
				// Any failure while sending or reading the status is replaced by a plain "Network
				// Error", dropping the original message.
				http_connection.disconnect();
				throw new IOException("Network Error");
			}
			if (response_code != 200) {
				// The connection is closed; its status and headers stay readable.
				http_connection.disconnect();
				// 503 with a Retry-After header gives "Server Load Error: 503"; without it,
				// "Server Error: 503".
				if (response_code == 503 && http_connection.getHeaderField("Retry-After") != null) {
					throw new IOException("Server Load Error: " + response_code);
				}
				throw new IOException("Server Error: " + response_code);
			}
			return return_response_istream;
		}

		private String convertInputStreamToString(final InputStream inputStream) throws IOException
		{
			final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			String result = "";
			String line = "";
			try
			{
				// readLine drops line terminators, so a body "a\nb" becomes "ab".
				while ((line = bufferedReader.readLine()) != null)
				{
					result += line;
				}
			}
			finally
			{
				// finally closes the stream even when reading throws.
				inputStream.close();
			}
			return result;
		}

		private final Executor executor;
		private final WeakReference<RemoteIdentificationReplyResponder> responder_weak_reference;
		private final AfpSyncIdentifier.SystemInformation system_information;
		private final boolean enable_demographics;
	};
