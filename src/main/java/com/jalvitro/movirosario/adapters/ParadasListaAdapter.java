/*
 * Binds ParadasLista.Country items to rows built from the parada_def layout, showing each item's
 * name and drawable. getView reuses recycled row views and caches their two child views in a
 * ViewHolder stored as the view's tag.
 */
package com.jalvitro.movirosario.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.model.ParadasLista;

import java.util.List;

public class ParadasListaAdapter extends ArrayAdapter<ParadasLista.Country> 
{

	static class ViewHolder 
	{
		protected ImageView flag;
		protected TextView name;
	}
	
	private final Activity context;
	private final List<ParadasLista.Country> list;
	
	public ParadasListaAdapter(Activity context, List<ParadasLista.Country> list) 
	{
		// The layout id given to the superclass is the same one inflated in getView.
		super(context, R.layout.parada_def, list);
		this.context = context;
		this.list=list;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) 
	{
		ViewHolder viewHolder = null;
		
		if (view == null)
		{
			LayoutInflater inflator = context.getLayoutInflater();
			
			view = inflator.inflate(R.layout.parada_def, null);
			viewHolder = new ViewHolder();
			viewHolder.name = (TextView) view.findViewById(R.id.name);
			viewHolder.flag = (ImageView) view.findViewById(R.id.flag);
			view.setTag(viewHolder);
		} 
		else 
		{
			viewHolder = (ViewHolder) view.getTag();
		}
		
		// Text and image are set on every call, for new and recycled views alike, so a reused row
		// never keeps the previous item's data.
		viewHolder.name.setText(list.get(position).getName());
		viewHolder.flag.setImageDrawable(list.get(position).getFlag());
		
		
		return view;
	}
}
