/*
 * Declares the single method through which a feed parser fills a message list and a value buffer.
 */
package com.solveren.Weather.data.Factoid;

import java.util.List;

public interface FeedParser {
    void parse(List<Message> tempMessageList, StringBuffer sbValues);
}
