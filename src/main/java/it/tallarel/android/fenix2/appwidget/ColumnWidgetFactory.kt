/*
 * Supplies the rows of a home-screen list widget that shows one column's tweets. At construction
 * it reads the widget id from the launching intent and resolves that widget's stored config into
 * theme colors, an account and a column, which stay fixed for the factory's lifetime. The host
 * then calls onDataSetChanged to refill the tweet buffer, and getCount, getItemId and getViewAt to
 * read it by position. Each row carries its tweet as a fill-in extra that completes the click
 * template set in ColumnWidgetProvider.update.
 */
package it.tallarel.android.fenix2.appwidget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import com.bumptech.glide.Glide

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.settings.ThemeColors
import it.tallarel.android.fenix2.settings.getTheme
import it.tallarel.android.fenix2.theme.appThemes
import it.tallarel.android.fenix2.tweet.buildStyledText
import it.tallarel.android.fenix2.util.RelativeDateFormatter

import timber.log.Timber

class ColumnWidgetFactory(private val context: Context, intent: Intent?) : RemoteViewsService.RemoteViewsFactory {

    /**
     * Falls back to INVALID_APPWIDGET_ID when the intent or the extra is missing; onDataSetChanged
     * then leaves the list empty.
     */
    private val widgetId: Int = intent?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID) ?: AppWidgetManager.INVALID_APPWIDGET_ID
    private val config: ColumnWidgetConfig?
    private val tweets = ArrayList<Tweet>()
    private val dateFormatter = RelativeDateFormatter()
    /**
     * Read once here, so every row this factory builds uses the value current at construction.
     */
    private val emojiStyle = FenixApp.settings.emojiStyle
    private val theme: ThemeColors
    private val account: Account?
    private val column: Column?

    init {
        // A null config selects the light app theme and leaves account and column null.
        config = FenixApp.settings.columnWidget(widgetId)
        Timber.d("Widget factory init $config")
        if (config != null) {
            // config.theme indexes appThemes; that theme's main style is resolved into concrete
            // colors.
            theme = getTheme(context, appThemes[config.theme].main)
            account = FenixApp.database.accountStore[config.accountId]
            // Null when the account is gone, the store has no column list for it, or no column
            // matches config.columnId.
            column = account?.let { FenixApp.database.columnStore.getImmediate(it.id)?.find { it.id == config.columnId } }
        } else {
            theme = getTheme(context, R.style.AppTheme_Light)
            account = null
            column = null
        }
    }

    /**
     * Only logs; loading is left to onDataSetChanged.
     */
    override fun onCreate() {
        Timber.d("widget onCreate $config")
    }

    override fun onDataSetChanged() {
        Timber.d("widget onDataSetChanged $widgetId")
        // Without a valid id, account and column the buffer stays empty, so getCount returns 0 and
        // the provider's empty view shows.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID || account == null || column == null) {
            return
        }

        // Cleared before refilling so repeated notifications from updateColumnWidgets replace rows
        // instead of appending them.
        tweets.clear()

        Timber.d("Widget column $column")
        // Keeps at most the first 100 tweets the store returns for the column.
        FenixApp.database.tweetStore.getImmediate(column)
                .take(100)
                .forEach { tweets.add(it) }
    }

    /**
     * position must be below getCount, since it indexes the buffer directly.
     */
    override fun getViewAt(position: Int): RemoteViews {
        val tweet = tweets[position]
        val views = RemoteViews(context.packageName, R.layout.view_column_widget_row)
        views.setTextColor(R.id.tweet_text, theme.textSecondary)
        views.setTextColor(R.id.user_name, theme.text)
        views.setTextColor(R.id.user_screen_name, theme.textSecondary)
        views.setTextColor(R.id.timestamp, theme.textSecondary)
        views.setTextColor(R.id.retweeter_name, theme.textSecondary)

        views.setTextViewText(R.id.tweet_text, tweet.buildStyledText(theme.colorAccent, emojiStyle))
        views.setTextViewText(R.id.user_name, tweet.user.name)
        views.setTextViewText(R.id.user_screen_name, "@${tweet.user.screenName}")
        views.setTextViewText(R.id.timestamp, dateFormatter.format(tweet.time))

        // get() waits for the 256x256 center-cropped bitmap before the row is returned; any
        // failure is logged and the image is left unset.
        try {
            val profileImage = Glide.with(context)
                    .load(tweet.user.profileImageUrl)
                    .asBitmap()
                    .centerCrop()
                    .into(256, 256)
                    .get()
            views.setImageViewBitmap(R.id.profile_image, profileImage)
        } catch (e: Exception) {
            Timber.e(e, "Cannot load profile picture")
        }

        // Retweets show the container with tinted icon, name and a 128x128 avatar; other rows use
        // GONE so the container takes no space.
        if (tweet.isRetweet) {
            views.setViewVisibility(R.id.retweeted_by_container, View.VISIBLE)
            views.setImageViewResource(R.id.retweet_icon, R.drawable.ic_retweet)
            views.setInt(R.id.retweet_icon, "setColorFilter", theme.colorAccent)
            val retweeter = tweet.retweeter
            // A null retweeter passes null to both this text and the image load below.
            views.setTextViewText(R.id.retweeter_name, retweeter?.name)

            try {
                val retweeterImage = Glide.with(context)
                        .load(retweeter?.profileImageUrl)
                        .asBitmap()
                        .centerCrop()
                        .into(128, 128)
                        .get()
                views.setImageViewBitmap(R.id.retweeter_profile_image, retweeterImage)
            } catch (e: Exception) {
                Timber.e(e, "Cannot load profile picture")
            }

        } else {
            views.setViewVisibility(R.id.retweeted_by_container, View.GONE)
        }

        // The launcher merges this fill-in intent into the TweetDetailActivity template the
        // provider sets on the list, so the activity receives the tweet extra.
        val extras = Bundle()
        extras.putParcelable("tweet", tweet)
        val intent = Intent()
        intent.putExtras(extras)
        views.setOnClickFillInIntent(R.id.column_widget_row, intent)
        return views
    }

    /**
     * Null lets the host use its default loading row.
     */
    override fun getLoadingView(): RemoteViews? = null

    /**
     * Tweet ids serve as the stable ids declared below, so the host can match rows across
     * refreshes.
     */
    override fun getItemId(position: Int): Long = tweets[position].id

    override fun hasStableIds(): Boolean = true

    override fun getCount(): Int = tweets.size

    override fun getViewTypeCount(): Int = 1


    override fun onDestroy() {
    }
}
