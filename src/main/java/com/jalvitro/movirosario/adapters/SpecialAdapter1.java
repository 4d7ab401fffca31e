/*
 * Binds rows exactly as SimpleAdapter does, then sets each row's background from a two-entry color
 * array indexed by position.
 */
package com.jalvitro.movirosario.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.HashMap;
import java.util.List;

public class SpecialAdapter1 extends SimpleAdapter
{
    /**
     * Both entries hold the same value, so the modulo choice in getView gives every row the same
     * background.
     */
    private int[] colors = new int[] { 0x30FFFFFF, 0x30FFFFFF};
    
    public SpecialAdapter1(Context context, List<HashMap<String, String>> items, int resource, String[] from, int[] to) 
    {
        super(context, items, resource, from, to);  
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View view = super.getView(position, convertView, parent);
        
        int colorPos = position % colors.length;
        view.setBackgroundColor(colors[colorPos]);
        return view;        
    }
}
