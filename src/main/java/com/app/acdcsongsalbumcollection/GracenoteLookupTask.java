/*
 * Sends one title to a lookup server on a background thread and turns its line-based answer into a
 * LookupResult. On failure, doInBackground stores the error through fail, which returns null.
 * onPostExecute reads that error on the UI thread, reports it first and then always passes on the
 * result. A result whose track info is null means no match, while a null result means the lookup
 * failed.
 */
package com.app.acdcsongsalbumcollection;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Looks a track up by its title on the lookup server, in the background.
 * <p>
 * The server answers GET &lt;server&gt;?title=&lt;title&gt; with a first line "match" followed by
 * the artist, album and genre, one a line, or with the single line "no match".
 */
class GracenoteLookupTask extends AsyncTask<Void, Void, LookupResult> {

	/**
	 * Told the result on the UI thread; a failed lookup first calls onError, then onResult(null).
	 */
	interface ItemCallback {
		void onResult(LookupResult result);

		void onError(String message, int errorCode);
	}

	/** The server could not be reached or did not answer. */
	static final int ERROR_NO_ANSWER = -1;
	/** The server's answer could not be read. */
	static final int ERROR_UNREADABLE_ANSWER = -3;

	private final String serverUrl;
	private final String title;
	private final ItemCallback callback;
	private String errorMessage;
	/**
	 * Stays 0 unless fail ran; both error codes are negative, so 0 means success.
	 */
	private int errorCode;

	GracenoteLookupTask(String serverUrl, String title, ItemCallback callback) {
		this.serverUrl = serverUrl;
		this.title = title;
		this.callback = callback;
	}

	@Override
	protected LookupResult doInBackground(Void... params) {
		try {
			// The title is URL-encoded so spaces or '&' cannot break the query, e.g. "Back in
			// Black" becomes Back+in+Black.
			final URL url = new URL(serverUrl + "?title=" + URLEncoder.encode(title, "UTF-8"));
			final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try {
				// Any status other than 200 counts as no answer, even another 2xx.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return fail(ERROR_NO_ANSWER, "HTTP " + connection.getResponseCode());
				}
				try (BufferedReader in = new BufferedReader(
						new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
					final String first = in.readLine();
					// No match is a success: a LookupResult with null track info, not an error.
					if ("no match".equals(first)) {
						return new LookupResult(null);
					}
					final String artist = in.readLine();
					final String album = in.readLine();
					final String genre = in.readLine();
					// A first line other than "match", e.g. null for an empty body, or an answer
					// shorter than four lines leaves the result unreadable, because readLine keeps
					// returning null past the end.
					if (!"match".equals(first) || genre == null) {
						return fail(ERROR_UNREADABLE_ANSWER, "Unreadable answer for " + title);
					}
					return new LookupResult(new TrackInfo(artist, album, genre));
				}
			} finally {
				// Runs after the reader is closed and on every return or exception.
				connection.disconnect();
			}
		} catch (IOException e) {
			// A malformed server URL also ends here, because MalformedURLException is an
			// IOException.
			return fail(ERROR_NO_ANSWER, e.toString());
		}
	}

	/**
	 * Records the error for onPostExecute and returns null as the task's result.
	 */
	private LookupResult fail(int code, String message) {
		errorCode = code;
		errorMessage = message;
		return null;
	}

	@Override
	protected void onPostExecute(LookupResult result) {
		if (errorCode != 0) {
			callback.onError(errorMessage, errorCode);
		}
		callback.onResult(result);
	}
}
