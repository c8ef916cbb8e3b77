/*
 * Turns the app's filters, per-account favorite users, appearance settings and sync settings into
 * one versioned JSON object, and applies such JSON back. backup() reads FenixApp.database and
 * FenixApp.settings into separate keys. restore() parses the text, requires the version key, then
 * passes each section to its own restore step, which skips the section when its key is absent.
 * Restore writes straight into the database and settings in the order filters, favorites,
 * appearance, sync. A failure partway is logged and reported as false, but sections already
 * applied before it stay applied.
 */
package it.tallarel.android.fenix2.backup

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.filters.Filter
import it.tallarel.android.fenix2.settings.FontSize
import it.tallarel.android.fenix2.settings.TweetLayoutSetting
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

object Backup {

  fun backup(): JSONObject {
    val data = JSONObject()
    // Version 1 is written here; restore only checks that the key holds an integer, not its value.
    data.put("fenix2_backup_version", 1)
    data.put("filters", backupFilters())
    data.put("favorites", backupFavoriteUsers())
    data.put("appearance", backupAppearanceSettings())
    data.put("sync", backupSyncSettings())
    return data
  }

  /**
   * Returns true only when parsing and every section restore finish without throwing; any
   * exception is caught below.
   */
  fun restore(content: String) : Boolean {
    try {
      val obj = JSONObject(content)
      // Rejects content that has no backup version
      obj.getInt("fenix2_backup_version")
      restoreFilters(obj.optJSONArray("filters"))
      restoreFavorites(obj.optJSONArray("favorites"))
      restoreAppearance(obj.optJSONObject("appearance"))
      restoreSync(obj.optJSONObject("sync"))
      return true
    } catch (ex: Exception) {
      Timber.e(ex, "Cannot restore settings")
      return false
    }
  }

  private fun backupFavoriteUsers(): JSONArray {
    val moshi = Moshi.Builder().build()
    val userAdapter = moshi.adapter(User::class.java)
    // Each account becomes an object holding its id and a list whose items are the Moshi JSON text
    // of each favorite user.
    return JSONArray(FenixApp.database.accountStore.getImmediate()?.map { (accountId) ->
      JSONObject().apply {
        put("account_id", accountId)
        put("favorites", FenixApp.database.favoriteUsers
                .getImmediate(accountId)
                ?.map(userAdapter::toJson))
      }
    })
  }

  private fun backupFilters(): JSONArray {
    val filters = FenixApp.database.filters.getFiltersImmediate()
    // The "type" strings written here are the same ones restoreFilters matches on, so a new Filter
    // subtype needs a branch in both places.
    return JSONArray(filters.map {
      JSONObject().apply {
        when (it) {
          is Filter.Client -> {
            put("type", "client")
            put("client", it.client)
          }
          is Filter.Keyword -> {
            put("type", "keyword")
            put("keyword", it.keyword)
          }
          is Filter.Hashtag -> {
            put("type", "hashtag")
            put("hashtag", it.hashtag)
          }
          is Filter.User -> {
            put("type", "user")
            put("user_id", it.userId)
            put("user_screen_name", it.userScreenName)
          }
        }
      }
    })
  }

  /**
   * Builds per-account column lists in the same shape as backupFavoriteUsers, with each column
   * encoded by Moshi.
   */
  private fun backupColumns(): JSONArray {
    val moshi = Moshi.Builder().build()
    val columnAdapter = moshi.adapter(Column::class.java)
    return JSONArray(FenixApp.database.accountStore.getImmediate()?.map { (accountId) ->
      JSONObject().apply {
        put("account_id", accountId)
        put("columns", FenixApp.database.columnStore.getImmediate(accountId)?.map(columnAdapter::toJson))
      }
    })
  }

  private fun backupAppearanceSettings() = JSONObject().apply {
    put("theme", FenixApp.settings.currentTheme)
    put("rounded_avatars", FenixApp.settings.useRoundedAvatars)
    put("absolute_dates", FenixApp.settings.useAbsoluteDateFormat)
    // Enums are stored by name so restoreAppearance can rebuild them with valueOf.
    put("layout", FenixApp.settings.tweetLayout.name)
    put("font_size", FenixApp.settings.fontSize.name)
    put("show_tabs", FenixApp.settings.showColumnTabs)
  }

  private fun backupSyncSettings() = JSONObject().apply {
    put("stream_wifi_only", FenixApp.settings.streamWifiOnly)
    put("update_interval", FenixApp.settings.refreshInterval)
    put("sync_position", FenixApp.settings.syncReadingPosition)
    put("show_web_previews", FenixApp.settings.showWebPreviews)
  }

  private fun restoreFilters(data: JSONArray?) {
    if (data != null) {
      // The whole array is parsed before anything is added, so a non-object entry or a missing
      // field throws here and no filter from this backup is stored.
      val filters = (0 until data.length()).map {
        val value = data.getJSONObject(it)
        when (value.optString("type")) {
          "client" -> Filter.Client(client = value.getString("client"))
          "keyword" -> Filter.Keyword(keyword = value.getString("keyword"))
          "hashtag" -> Filter.Hashtag(hashtag = value.getString("hashtag"))
          "user" -> Filter.User(userId = value.getLong("user_id"),
                  userScreenName = value.getString("user_screen_name"))
          else -> {
            Timber.w("Invalid filter type ${value.optString("type")}")
            null
          }
        }
      }
      Timber.d("Restore filters $filters")
      // Entries with an unknown type were mapped to null above and are dropped here.
      filters.filterNotNull().forEach { FenixApp.database.filters.add(it) }
    }
  }

  private fun restoreFavorites(data: JSONArray?) {
    if (data != null) {
      val moshi = Moshi.Builder().build()
      val userAdapter: JsonAdapter<List<User>>
        = moshi.adapter(Types.newParameterizedType(List::class.java, User::class.java))
      (0 until data.length()).forEach {
        val obj = data.getJSONObject(it)
        // A missing account id reads as 0.
        val accountId = obj.optLong("account_id")
        val favorites = userAdapter.fromJson(obj.optString("favorites"))
        val db = FenixApp.database.favoriteUsers
        // All adds for one account share a transaction, which is marked successful only after
        // every add returns; an exception in the loop skips the mark.
        db.newTransaction().use { transaction ->
          favorites?.forEach { user ->
            db.add(accountId, user)
          }
          transaction.markSuccessful()
        }
      }
    }
  }

  private fun restoreAppearance(data: JSONObject?) {
    if (data != null) {
      // A missing theme reads as 0.
      FenixApp.settings.currentTheme = data.optInt("theme")
      FenixApp.settings.useRoundedAvatars = data.optBoolean("rounded_avatars", false)
      FenixApp.settings.useAbsoluteDateFormat = data.optBoolean("absolute_dates", false)
      // Missing layout or font size falls back to REGULAR, but an unknown name makes valueOf
      // throw, which aborts the restore and leaves sync settings untouched.
      FenixApp.settings.tweetLayout = TweetLayoutSetting.valueOf(data.optString("layout", TweetLayoutSetting.REGULAR.name))
      FenixApp.settings.fontSize = FontSize.valueOf(data.optString("font_size", FontSize.REGULAR.name))
      FenixApp.settings.showColumnTabs = data.optBoolean("show_tabs", false)
    }
  }

  private fun restoreSync(data: JSONObject?) {
    if (data != null) {
      // Missing keys fall back to fixed defaults: Wi-Fi-only streaming and web previews on,
      // reading-position sync off, and refresh interval 0.
      FenixApp.settings.streamWifiOnly = data.optBoolean("stream_wifi_only", true)
      FenixApp.settings.refreshInterval = data.optInt("update_interval")
      FenixApp.settings.syncReadingPosition = data.optBoolean("sync_position", false)
      FenixApp.settings.showWebPreviews = data.optBoolean("show_web_previews", true)
    }
  }
}
