/*
 * Wraps a parsed location-search response as an error list plus the locations that passed
 * validation. It is built either from one error message or from a JSON object with optional
 * "errors" and "results" arrays. Callers read both lists through read-only views. getFirstLocation
 * reduces the pair to one answer: null whenever any error is present or no location was kept.
 */
package com.weather.dal.locations;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Immutable
public class TwcLocations {
    private final List<String> errors = new ArrayList<String>();
    private final List<TwcLocation> results;

    public TwcLocations(final String errorDescription) {
        errors.add(errorDescription);
        results = new ArrayList<TwcLocation>();
    }

    public TwcLocations(final JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("errors")) {
            final JSONArray errorsArray = jsonObject.getJSONArray("errors");
            for (int i = 0, n = errorsArray.length(); i < n; i++) {
                // Each errors entry is cast to String, so a non-string element such as a number
                // throws ClassCastException.
                errors.add((String) errorsArray.get(i));
            }
        }

        results = new ArrayList<TwcLocation>();
        if (jsonObject.has("results")) {
            final JSONArray resultsArray = jsonObject.getJSONArray("results");
            for (int i = 0, n = resultsArray.length(); i < n; i++) {
                final TwcLocation loc = new TwcLocation(resultsArray.getJSONObject(i));
                // Entries whose isValid() is false are dropped here, so getCount() and
                // getResults() see only the kept ones; a results array of 3 with one invalid entry
                // gives a count of 2.
                if (loc.isValid()) {
                    results.add(loc);
                }
            }
        }
    }

    public List<String> getErrors() {
        return Collections.unmodifiableList(errors);
    }

    public List<TwcLocation> getResults() {
        return Collections.unmodifiableList(results);
    }

    public int getCount() {
        return results.size();
    }

    public TwcLocation getFirstLocation() {
        TwcLocation ret = null;

        // Errors take priority: with any error present this returns null even if locations were
        // parsed.
        if (errors.size() > 0) {
            for (final String s: errors) {
                Log.w("DAL", "TwcLocations.getFirstLocation() DS2 returned error:" + s);
            }
        } else {
            if (results.size() >= 1) {
                ret = results.get(0);
            } else {
                Log.w("DAL", "TwcLocations.getFirstLocation() DS2 returned zero locations");
            }
        }

        return ret;
    }
}
