/*
 * parse walks the routes, legs and steps of the reply, decodes each step's polyline with
 * decodePoly and appends the points in order, so each route becomes one flat list. decodePoly
 * turns the text into running sums of signed deltas scaled by 1E5.
 */
package com.jalvitro.movirosario.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads a directions reply (routes, each of legs, each of steps with an encoded polyline) into
 * one list of points per route; each point is a map with the keys "lat" and "lng".
 */
public class DirectionsJSONParser {

    /**
     * A missing key throws JSONException, caught below: the routes already finished are returned
     * and the one being read is dropped, since a path is added only after all its legs.
     */
    public List<List<HashMap<String, String>>> parse(JSONObject jObject) {
        List<List<HashMap<String, String>>> routes = new ArrayList<List<HashMap<String, String>>>();
        try {
            JSONArray jRoutes = jObject.getJSONArray("routes");
            for (int i = 0; i < jRoutes.length(); i++) {
                List<HashMap<String, String>> path = new ArrayList<HashMap<String, String>>();
                JSONArray jLegs = jRoutes.getJSONObject(i).getJSONArray("legs");
                for (int j = 0; j < jLegs.length(); j++) {
                    JSONArray jSteps = jLegs.getJSONObject(j).getJSONArray("steps");
                    for (int k = 0; k < jSteps.length(); k++) {
                        String polyline = jSteps.getJSONObject(k).getJSONObject("polyline").getString("points");
                        for (double[] punto : decodePoly(polyline)) {
                            HashMap<String, String> hm = new HashMap<String, String>();
                            hm.put("lat", Double.toString(punto[0]));
                            hm.put("lng", Double.toString(punto[1]));
                            path.add(hm);
                        }
                    }
                }
                routes.add(path);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return routes;
    }

    /** The points of an encoded polyline (the format of the directions reply), as {lat, lng}. */
    private List<double[]> decodePoly(String encoded) {
        List<double[]> poly = new ArrayList<double[]>();
        int index = 0, lat = 0, lng = 0;
        // Each pass reads one latitude delta and one longitude delta.
        while (index < encoded.length()) {
            int[] valor = new int[2];
            for (int n = 0; n < 2; n++) {
                int b, shift = 0, result = 0;
                do {
                    // Each character minus 63 is a 6-bit chunk: the low 5 bits carry data, least
                    // significant first, and 0x20 means more chunks follow.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // The low bit is the sign: result 4 gives 2, result 3 gives ~1 = -2.
                valor[n] = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            }
            lat += valor[0];
            lng += valor[1];
            poly.add(new double[] { lat / 1E5, lng / 1E5 });
        }
        return poly;
    }
}
