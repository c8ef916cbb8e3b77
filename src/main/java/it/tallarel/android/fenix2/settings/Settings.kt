/*
 * Exposes the app's settings as typed properties over one private SharedPreferences file named
 * "fenix2", mostly through property delegates that take the preferences and a default. Enum-valued
 * settings are stored as the constant's name and turned back into the enum with valueOf on each
 * read. Per-account notification flags come from Notifications objects built over the same
 * preferences, and widget configurations live under keys that end in the widget id. Other code can
 * observe changes in two ways: SharedPreferences change listeners, or an in-memory list of style
 * listeners that runs only when dispatchStyleChange is called.
 */
package it.tallarel.android.fenix2.settings

import android.content.Context
import android.content.SharedPreferences

import it.tallarel.android.fenix2.api.twitter.TwitterConsumerKey
import it.tallarel.android.fenix2.appwidget.ColumnWidgetConfig
import it.tallarel.android.fenix2.compose.ComposeUndo
import it.tallarel.android.fenix2.data.db.DatabaseModule
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.emoji.EmojiSetting
import it.tallarel.android.fenix2.tweet.TweetViewGestures.Action
import it.tallarel.android.fenix2.util.defaultMainColor
import it.tallarel.android.fenix2.util.defaultNightTheme
import it.tallarel.android.fenix2.util.defaultTheme

import java.util.Calendar

class Settings(context: Context, private val db: DatabaseModule) {
    /**
     * Every key in this class shares this one file, so a new key must not clash with the fixed
     * names or with the column_widget_* and notify_* patterns below.
     */
    private val sharedPreference = context.getSharedPreferences("fenix2", Context.MODE_PRIVATE)

    var forceUpdateTwitterKey by BooleanPreference(sharedPreference, true)
    var trendsLocation by IntPreference(sharedPreference)
    var currentAccountId by LongPreference(sharedPreference, Account.INVALID_ID)

    /**
     * Stays null until the first read or write of twitterKey, after which the getter reads no more
     * preferences; a change made to "twitter_key" elsewhere is not seen.
     */
    private var _cachedTwitterKey: TwitterConsumerKey? = null
    var twitterKey: TwitterConsumerKey
        get() {
            if (_cachedTwitterKey == null) {
                // A missing entry yields the literal defaults "key" and "secret", so the !! cannot
                // fail here.
                val key = sharedPreference.getString("twitter_key", "key")!!
                val secret = sharedPreference.getString("twitter_secret", "secret")!!
                _cachedTwitterKey = TwitterConsumerKey(key, secret)
            }
            return _cachedTwitterKey!!
        }
        set(value) {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            sharedPreference.edit()
                .putString("twitter_key", value.key)
                .putString("twitter_secret", value.secret)
                .apply()
            // Setting the cache as well keeps the next get equal to the value just stored.
            _cachedTwitterKey = value
        }

    var useRoundedAvatars by BooleanPreference(sharedPreference, false)

    var useAbsoluteDateFormat by BooleanPreference(sharedPreference, false)

    private var _tweetLayout by StringPreference(sharedPreference, TweetLayoutSetting.REGULAR.name)
    /**
     * valueOf throws IllegalArgumentException for a name that is not a constant, so renaming a
     * constant makes a previously saved value unreadable; the same holds for every enum setting
     * below.
     */
    var tweetLayout: TweetLayoutSetting
        get() = TweetLayoutSetting.valueOf(_tweetLayout)
        set(value) {
            _tweetLayout = value.name
        }

    private var _fontSize by StringPreference(sharedPreference, FontSize.REGULAR.name)
    var fontSize: FontSize
        get() = FontSize.valueOf(_fontSize)
        set(value) {
            _fontSize = value.name
        }

    private var _emojiStyle by StringPreference(sharedPreference, EmojiSetting.OREO.name)
    var emojiStyle: EmojiSetting
        get() = EmojiSetting.valueOf(_emojiStyle)
        set(value) {
            _emojiStyle = value.name
        }

    var streamWifiOnly by BooleanPreference(sharedPreference, true)

    var syncReadingPosition by BooleanPreference(sharedPreference, false)

    var currentTheme by IntPreference(sharedPreference, defaultTheme)
    var currentMainColor by IntPreference(sharedPreference, defaultMainColor)

    private var _singleTapGesture by StringPreference(sharedPreference, Action.SHOW_DETAILS.name)
    var singleTapGesture: Action
        get() = Action.valueOf(_singleTapGesture)
        set(value) {
            _singleTapGesture = value.name
        }

    private var _doubleTapGesture by StringPreference(sharedPreference, Action.REPLY.name)
    var doubleTapGesture: Action
        get() = Action.valueOf(_doubleTapGesture)
        set(value) {
            _doubleTapGesture = value.name
        }

    private var _longPressGesture by StringPreference(sharedPreference, Action.SHOW_QUICK_ACTIONS.name)
    var longPressGesture: Action
        get() = Action.valueOf(_longPressGesture)
        set(value) {
            _longPressGesture = value.name
        }

    private var _composeUndo by StringPreference(sharedPreference, ComposeUndo.NEVER.name)
    var composeUndo: ComposeUndo
        get() = ComposeUndo.valueOf(_composeUndo)
        set(value) {
            _composeUndo = value.name
        }

    var composeUndoInterval by IntPreference(sharedPreference, 5)

    var showWebPreviews by BooleanPreference(sharedPreference, true)

    var refreshInterval by IntPreference(sharedPreference, 10)

    var showColumnTabs by BooleanPreference(sharedPreference, false)

    var showPreviewDialogCount by BooleanPreference(sharedPreference, true)

    var nightMode by BooleanPreference(sharedPreference, false)
    var nightModeStart by DatePreference(sharedPreference)
    var nightModeEnd by DatePreference(sharedPreference)
    var nightModeTheme by IntPreference(sharedPreference, defaultNightTheme)

    /**
     * Computed once, on first access: today's date at 20:00:00, with milliseconds left as they
     * were. The date part then stays fixed for the life of this object.
     */
    val defaultNightModeStart by lazy {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 20)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.time
    }
    /**
     * 06:00 on the same day as first access, which is earlier than the default start, so the
     * default window crosses midnight.
     */
    val defaultNightModeEnd by lazy {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 6)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.time
    }

    var useChromeCustomTabs by BooleanPreference(sharedPreference, false)

    /**
     * Looked up on every read; !! throws NullPointerException when the store has no account for
     * the current id.
     */
    val currentAccount: Account
        get() = db.accountStore[currentAccountId]!!

    /**
     * SharedPreferences holds registered listeners only weakly, so the caller must keep its own
     * reference or the listener may stop firing.
     */
    fun addListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        sharedPreference.registerOnSharedPreferenceChangeListener(listener)
    }

    fun removeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        sharedPreference.unregisterOnSharedPreferenceChangeListener(listener)
    }

    /**
     * Lambdas compare by identity, so removal needs the same instance that was added. Adding one
     * twice makes it run twice.
     */
    private val onStyleChangeListeners = mutableListOf<() -> Unit>()

    fun addStyleChangeListeners(listener: () -> Unit) {
        onStyleChangeListeners.add(listener)
    }

    fun removeStyleChangeListeners(listener: () -> Unit) {
        onStyleChangeListeners.remove(listener)
    }

    fun dispatchStyleChange() {
        // A listener that adds or removes style listeners during this loop makes the iteration
        // throw ConcurrentModificationException.
        onStyleChangeListeners.forEach { it() }
    }

    /**
     * Builds a new view on each call; nothing is cached per account.
     */
    fun notifications(account: Account): Notifications {
        return Notifications(sharedPreference, account)
    }

    fun columnWidget(id: Int, config: ColumnWidgetConfig) {
        sharedPreference.edit()
            .putLong("column_widget_account_$id", config.accountId)
            .putLong("column_widget_column_$id", config.columnId)
            .putInt("column_widget_theme_$id", config.theme)
            .apply()
    }

    /**
     * -1 marks a missing value. The method returns a config only if all three are non-negative,
     * e.g. account 3, column 12, theme 0 gives a config, while a widget id with no saved entries
     * gives null.
     */
    fun columnWidget(id: Int): ColumnWidgetConfig? {
        val accountId = sharedPreference.getLong("column_widget_account_$id", -1)
        val columnId = sharedPreference.getLong("column_widget_column_$id", -1)
        val theme = sharedPreference.getInt("column_widget_theme_$id", -1)

        return if (accountId >= 0 && columnId >= 0 && theme >= 0)
            ColumnWidgetConfig(accountId, columnId, theme)
        else null
    }

    /**
     * The account used in the keys below comes from AccountSettings, since the constructor
     * parameter is not a property here.
     */
    class Notifications(private val sharedPreferences: SharedPreferences, account: Account) : AccountSettings(sharedPreferences, account) {
        var notifyMentions by AccountBooleanPreference(sharedPreferences, true)
        var notifyActivity by AccountBooleanPreference(sharedPreferences, true)
        var notifyMessages by AccountBooleanPreference(sharedPreferences, true)
        var notifyFavoriteUsers by AccountBooleanPreference(sharedPreferences, true)

        fun notifyColumn(column: Column): Boolean {
            // The key has the form notify_<columnId>_<accountId>, e.g. column 4 of account 9 reads
            // "notify_4_9", with false when unset. The setter below must build exactly the same
            // key.
            return sharedPreferences.getBoolean("notify_${column.id}_${account.id}", false)
        }

        fun notifyColumn(column: Column, notify: Boolean) {
            sharedPreferences
                .edit()
                .putBoolean("notify_${column.id}_${account.id}", notify)
                .apply()
        }

        var vibrate by AccountBooleanPreference(sharedPreferences, false)
        var light by AccountBooleanPreference(sharedPreferences, false)
        var ringtone by AccountStringPreference(sharedPreferences)

    }
}
