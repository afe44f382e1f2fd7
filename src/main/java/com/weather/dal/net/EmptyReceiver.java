package com.weather.dal.net;

/**
 * Empty default implementation of {@link Receiver} interface, in case you're only interested in one type of event.
 */
public class EmptyReceiver<T> implements Receiver<T> {
    @Override
	public void onError(final Throwable thrown, final Object userData) {}
    @Override
	public void onCompletion(final T result, final Object userData) {}
}
