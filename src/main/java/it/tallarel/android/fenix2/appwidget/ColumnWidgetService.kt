/*
 * Hands each widget's list adapter request to a new ColumnWidgetFactory built from that intent.
 */
package it.tallarel.android.fenix2.appwidget

import android.content.Intent
import android.widget.RemoteViewsService

class ColumnWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent?): ColumnWidgetFactory
            = ColumnWidgetFactory(applicationContext, intent)
}
