/*
 * Gives the widget list a new AppWidgetViewsFactory, built on the application context, for each
 * adapter request.
 */
package com.jalvitro.movirosario.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new AppWidgetViewsFactory(this.getApplicationContext(),intent));
    }
}
