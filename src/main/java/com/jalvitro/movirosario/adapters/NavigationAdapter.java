/*
 * Supplies a list widget with one row per ItemsMenu entry, each row showing the entry's title text
 * and icon resource from the menu_item layout. The list asks getCount for the size and calls
 * getView for each visible position. Row views are reused, with a Fila holder cached in each
 * view's tag so the two child lookups happen once per inflated view.
 */
package com.jalvitro.movirosario.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.model.ItemsMenu;

import java.util.ArrayList;

public class NavigationAdapter extends BaseAdapter {
	
	/**
	 * Holder stored in a row view's tag: its fields are filled when the view is first inflated and
	 * read back whenever that view is reused.
	 */
	public static class Fila {
		TextView titulo_itm;
		ImageView icono;
	}
	
	ArrayList<ItemsMenu> arrayitms;
	private Activity activity;

	
	/**
	 * Keeps the given list itself, so entries added to it later appear once the list is redrawn.
	 */
	public NavigationAdapter(Activity activity, ArrayList<ItemsMenu> items) {
		this.activity = activity;
		this.arrayitms = items;
	}
	

	@Override
	public Object getItem(int position) {
		return arrayitms.get(position);
	}
	

	@Override
	public int getCount() {
		return arrayitms.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		
		Fila row;
		// Title and icon are set both when a new row is inflated and when a convertView is recycled,
		// so each row shows the item at its current position.
		if (convertView == null) {
			row = new Fila();
			
			ItemsMenu itms = (ItemsMenu) arrayitms.get(position);
			
			convertView = inflater.inflate(R.layout.menu_item, null);
			
			row.titulo_itm = (TextView) convertView.findViewById(R.id.title_item);
			row.titulo_itm.setText(itms.getTitulo());
			
			row.icono = (ImageView) convertView.findViewById(R.id.icon);
			row.icono.setImageResource(itms.getIcono());
			
			convertView.setTag(row);
			
		} else {
			row = (Fila) convertView.getTag();
			ItemsMenu itms = (ItemsMenu) arrayitms.get(position);
			row.titulo_itm.setText(itms.getTitulo());
			row.icono.setImageResource(itms.getIcono());
		}		
		return convertView;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id only stays tied to one item while the list
		// order is unchanged.
		return position;
	}
	
	
}
