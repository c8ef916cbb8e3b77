/*
 * Builds the RemoteViews for each column widget and lets the rest of the app refresh their lists.
 * onUpdate runs update for every widget id that has a stored config; update resolves theme,
 * account and column, fills the header, binds the list to ColumnWidgetService, whose factory
 * supplies rows, and wires header and row clicks. updateColumnWidgets only tells the host that
 * list data changed, which reaches the factory's onDataSetChanged without rebuilding the header.
 */
package it.tallarel.android.fenix2.appwidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.support.v4.app.TaskStackBuilder
import android.widget.RemoteViews

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.AppWidgetTarget

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.columns.MainActivity
import it.tallarel.android.fenix2.detail.TweetDetailActivity
import it.tallarel.android.fenix2.settings.getTheme
import it.tallarel.android.fenix2.theme.appThemes

import timber.log.Timber

class ColumnWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager?,
                          appWidgetIds: IntArray?) {
        Timber.d("onUpdate")
        // Ids with no stored config are skipped and keep the views they already had.
        appWidgetIds?.forEach { id ->
            FenixApp.settings.columnWidget(id)?.let {
                update(context, appWidgetManager, id, it)
            }
        }
    }

    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        Timber.d("onDeleted")
    }

    companion object {

        fun update(context: Context, appWidgetManager: AppWidgetManager?, id: Int, config: ColumnWidgetConfig) {
            Timber.d("Update widget with $config")
            val theme = getTheme(context, appThemes[config.theme].main)
            // If the account or its column no longer exists, this returns before updateAppWidget,
            // so the widget is not redrawn.
            val account = FenixApp.database.accountStore[config.accountId] ?: return
            val column = FenixApp.database.columnStore.getImmediate(account.id)
                    ?.find { it.id == config.columnId } ?: return

            val views = RemoteViews(context.packageName, R.layout.column_widget)
            with(views) {
                setInt(R.id.toolbar, "setBackgroundColor", theme.toolbar)
                setInt(R.id.content, "setBackgroundColor", theme.background)
                setTextColor(R.id.empty_view, theme.textSecondary)
                setTextColor(R.id.account_name, Color.WHITE)
                setTextColor(R.id.account_column, Color.WHITE)
                setTextViewText(R.id.account_name, account.name)
                setTextViewText(R.id.account_column, column.getLabel(context))
            }

            // The widget id extra is what ColumnWidgetFactory reads to find its config.
            with(Intent(context, ColumnWidgetService::class.java)) {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                // Distinct data per widget so intents with different extras aren't treated as equal
                data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
                views.setRemoteAdapter(R.id.list, this)
            }

            // The host shows empty_view whenever the factory's getCount is 0.
            views.setEmptyView(R.id.list, R.id.empty_view)


            try {
                // AppWidgetTarget pushes the bitmap into account_image of this widget id once
                // Glide's asynchronous load completes, separately from the updateAppWidget call
                // below.
                val target = AppWidgetTarget(context, views, R.id.account_image, id)
                Glide.with(context.applicationContext)
                        .load(account.profileImageUrl)
                        .asBitmap()
                        .into(target)
            } catch (e: Exception) {
                Timber.e(e, "Cannot load profile image")
            }

            val mainIntent = Intent(context, MainActivity::class.java)
            mainIntent.putExtra(MainActivity.SWITCH_ACCOUNT, account)
            // Tapping the toolbar opens MainActivity in a fresh task, switched to this widget's
            // account.
            mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            val mainPendingIntent = TaskStackBuilder.create(context)
                    .addNextIntent(mainIntent)
                    .getPendingIntent(id, PendingIntent.FLAG_CANCEL_CURRENT)
            views.setOnClickPendingIntent(R.id.toolbar, mainPendingIntent)

            val openTweetIntent = Intent(context, TweetDetailActivity::class.java)
            val resultPendingIntent = TaskStackBuilder.create(context)
                    .addNextIntent(openTweetIntent)
                    .getPendingIntent(id * 3, PendingIntent.FLAG_CANCEL_CURRENT)
            views.setPendingIntentTemplate(R.id.list, resultPendingIntent)

            appWidgetManager?.updateAppWidget(id, views)
        }

    }
}

fun updateColumnWidgets(context: Context) {
    val widgets = ComponentName(context, ColumnWidgetProvider::class.java)
    val manager = AppWidgetManager.getInstance(context)
    // Every placed widget of this provider is notified, and only its R.id.list collection is
    // refreshed.
    manager.getAppWidgetIds(widgets)
            .let { manager.notifyAppWidgetViewDataChanged(it, R.id.list) }
}

/**
 * JvmName avoids a JVM signature clash, since this extension compiles to the same static
 * updateColumnWidgets(Context) as the function above.
 */
@JvmName("updateColumnWidgetsOf") fun Context.updateColumnWidgets() = updateColumnWidgets(this)
