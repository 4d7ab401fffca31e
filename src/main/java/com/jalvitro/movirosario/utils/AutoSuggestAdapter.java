/*
 * Keeps its own suggestion list and overrides getCount and getItem to read it, so the items held
 * by ArrayAdapter itself are never used. Its filter passes that list through unchanged.
 */
package com.jalvitro.movirosario.utils;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions for an AutoCompleteTextView that the server has already filtered: setData replaces
 * them, and the filter shows them as they are.
 */
public class AutoSuggestAdapter extends ArrayAdapter<String> {

    private final List<String> datos = new ArrayList<>();

    public AutoSuggestAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * Copies the new items but does not notify; the list shows them when the filter next
     * publishes.
     */
    public void setData(List<String> lista) {
        datos.clear();
        datos.addAll(lista);
    }

    @Override
    public int getCount() {
        return datos.size();
    }

    @Override
    public String getItem(int position) {
        return datos.get(position);
    }

    public String getObject(int position) {
        return datos.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults r = new FilterResults();
                r.values = datos;
                r.count = datos.size();
                return r;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // An empty list invalidates the adapter instead of reporting a change.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
