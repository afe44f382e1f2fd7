/*
 * Holds a feed's address, validated when the parser is made, and opens a stream on it for
 * subclasses that implement FeedParser.
 */
package com.solveren.Weather.data.Factoid;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A parser of the feed at a URL.
 */
public abstract class BaseFeedParser implements FeedParser {

	private final URL feedUrl;

	protected BaseFeedParser(String feedUrl) {
		try {
			this.feedUrl = new URL(feedUrl);
		} catch (java.net.MalformedURLException e) {
			// A malformed address fails here, carrying the text, so every later read can rely on a
			// valid URL.
			throw new IllegalArgumentException(feedUrl, e);
		}
	}

	/** Opens the feed. */
	protected InputStream getInputStream() {
		try {
			return feedUrl.openConnection().getInputStream();
		} catch (IOException e) {
			// I/O failures come out unchecked, so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}
}
