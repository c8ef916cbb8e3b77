package it.tallarel.android.fenix2.appwidget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context

import it.tallarel.android.fenix2.R

/**
 * Makes every column widget rerun onDataSetChanged for its list; the header is not rebuilt.
 */
fun updateColumnWidgets(context: Context) {
    val widgets = ComponentName(context, ColumnWidgetProvider::class.java)
    val manager = AppWidgetManager.getInstance(context)
    manager.getAppWidgetIds(widgets)
            .let { manager.notifyAppWidgetViewDataChanged(it, R.id.list) }
}

@JvmName("updateColumnWidgetsOf") fun Context.updateColumnWidgets() = updateColumnWidgets(this)
