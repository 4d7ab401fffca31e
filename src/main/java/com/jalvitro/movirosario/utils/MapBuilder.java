package com.jalvitro.movirosario.utils;

import java.util.Map;

/**
 * Fills a map in one chained expression: new MapBuilder(map).put(k, v).put(k, v).get().
 */
public class MapBuilder {

    private final Map map;

    public MapBuilder(Map map) {
        this.map = map;
    }

    /**
     * Returns this builder so that calls can be chained.
     */
    public MapBuilder put(Object key, Object value) {
        map.put(key, value);
        return this;
    }

    public Map get() {
        // The same instance that was passed in, not a copy.
        return map;
    }
}
