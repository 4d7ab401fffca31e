/*
 * Binds rows through SimpleAdapter with alternating backgrounds and lets a tap on a row's
 * imageView3 schedule a one-shot alarm. The tap copies the row's line, stop text and the two
 * '&'-separated parts of its consulta text into static fields, then shows a NumberPicker dialog.
 * OK schedules MyAlarmService through AlarmManager that many minutes ahead and confirms with a
 * toast.
 */
package com.jalvitro.movirosario.adapters;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.utils.MyAlarmService;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class SpecialAdapterCuandoLlega extends SimpleAdapter
{
    private int[] colors = new int[] { 0x30CCCCCC, 0x30D4D4D4};

    View view;
    /**
     * Last chosen minute count, kept as text per adapter; it seeds the picker on the next tap and
     * is read when OK is pressed.
     */
    String cantMinutos="1";
    String respCuandoLlega;
    public String nroLinea1;
    public String parada1;
    public static String nroLinea;
    public static String parada;
    public static String linea;
    public static String nroParada;
    public static PendingIntent pendingIntent;
    
    public SpecialAdapterCuandoLlega(Context context, List<HashMap<String, String>> items, int resource, String[] from, int[] to) 
    {
        super(context, items, resource, from, to);  
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        final View view = super.getView(position, convertView, parent);
        
        int colorPos = position % colors.length;
        view.setBackgroundColor(colors[colorPos]);


        ImageView btnAlerta = (ImageView) view.findViewById(R.id.imageView3);
        
		btnAlerta.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				nroLinea=((TextView)view.findViewById(R.id.linea)).getText().toString();
				parada = ((TextView)view.findViewById(R.id.callesParada)).getText().toString();
				String consulta = ((TextView)view.findViewById(R.id.consulta)).getText().toString();
			    // consulta must contain an '&' or reading index 1 throws; "12&345" gives linea
			    // "12" and nroParada "345", and parts after a second '&' are ignored.
			    String[] arreglo = consulta.split("&");
			    linea = arreglo[0];
			    nroParada = arreglo[1];
			    
			    final NumberPicker picker = new NumberPicker(view.getContext());
				picker.setMaxValue(30);
				picker.setMinValue(1);
				picker.setValue(Integer.valueOf(cantMinutos));
				// Blocking descendant focus keeps the picker's text field from taking focus, so
				// values are chosen by scrolling.
				picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				
				picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			 		@Override
			 		public void onValueChange(NumberPicker picker, int oldVal, int newVal) 
			 		{
			 			// Every scroll updates cantMinutos at once, so OK uses the shown value,
			 			// and a dismissed dialog still leaves it for the next picker.
			 			cantMinutos = String.valueOf(newVal);
			 		}
			    });
					
			    AlertDialog.Builder builder=new AlertDialog.Builder(view.getContext());
				
				builder.setView(picker);
				builder.setTitle("Alarma - Ingresar minutos");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
				{
				    @Override 
				    public void onClick(DialogInterface dialog, int which) 
				    {
				    	// Request code 0 and the same intent yield the same PendingIntent on each
				    	// tap, so a new alarm replaces a pending earlier one instead of adding
				    	// another.
				    	Intent myIntent = new Intent(view.getContext(), MyAlarmService.class);
				    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) 
				    	{
				    		//Here for API 31 handling
				    		pendingIntent = PendingIntent.getService(view.getContext(), 0, myIntent, PendingIntent.FLAG_IMMUTABLE);
				    	} else {
				    		//Below API 31
				    		pendingIntent = PendingIntent.getService(view.getContext(), 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				    	}
			            
			            AlarmManager alarmManager = (AlarmManager)view.getContext().getSystemService(Context.ALARM_SERVICE);
			        	Calendar calendar = Calendar.getInstance();
			            calendar.setTimeInMillis(System.currentTimeMillis());
			            // For example, 10 minutes chosen at 14:00 sets the trigger for 14:10
			            // wall-clock time; RTC_WAKEUP wakes the device for it.
			            calendar.add(Calendar.MINUTE, Integer.valueOf(cantMinutos));

						alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);	
				    	
						// Only the toast wording differs: singular for 1 minute, plural otherwise.
						if(Integer.valueOf(cantMinutos)==1)
						{
							Toast.makeText(view.getContext(), "La alarma se activará en "+cantMinutos+" minuto",
									   Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(view.getContext(), "La alarma se activará en "+cantMinutos+" minutos",
									   Toast.LENGTH_SHORT).show();
						}
				        
				    }
				});
				builder.show();
			}
       });
        
        return view;        
    }
}
