package com.weather.dal.system;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the life-cycle events of the main screen. Each handler registers itself when built; the
 * main screen calls the static dispatchers.
 */
public class EventHandler {

    /**
     * Copy-on-write, so a handler built during a dispatch does not break the loop; that handler
     * misses the event in progress. Nothing removes handlers, so each stays listed while the class
     * is loaded.
     */
    private static final List<EventHandler> HANDLERS = new CopyOnWriteArrayList<EventHandler>();

    private final String name;

    public EventHandler(String name) {
        this.name = name;
        HANDLERS.add(this);
    }

    /** Tells every handler that the main screen was created. */
    public static void weatherControllerCreated() {
        for (EventHandler handler : HANDLERS) {
            handler.onWeatherControllerCreate();
        }
    }

    /** Tells every handler that the main screen was resumed. */
    public static void weatherControllerResumed() {
        for (EventHandler handler : HANDLERS) {
            handler.onWeatherControllerResume();
        }
    }

    /**
     * Empty defaults, so subclasses override only the events they need.
     */
    protected void onWeatherControllerCreate() {
    }

    protected void onWeatherControllerResume() {
    }

    @Override
    public String toString() {
        return "EventHandler:" + name;
    }
}
