/*
 * Keeps the standard SimpleAdapter binding of map values to views and only adds a background color
 * that alternates between two values by row.
 */
package com.jalvitro.movirosario.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.HashMap;
import java.util.List;

public class SpecialAdapter extends SimpleAdapter
{
    private int[] colors = new int[] { 0x30FFFFFF, 0x30A9A9A9 };
    
    public SpecialAdapter(Context context, List<HashMap<String, String>> items, int resource, String[] from, int[] to) 
    {
        super(context, items, resource, from, to);  
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View view = super.getView(position, convertView, parent);
        
        // Even positions take the first color and odd ones the second; position 5 gives 5 % 2 = 1.
        int colorPos = position % colors.length;
        view.setBackgroundColor(colors[colorPos]);
        return view;        
    }
}
