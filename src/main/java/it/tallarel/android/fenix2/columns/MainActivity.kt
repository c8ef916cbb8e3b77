/*
 * Main screen of the client: it hosts the column pager, navigation drawer, toolbar and tabs for
 * the account that was current when the activity was built. onCreate may restart the activity for
 * another account. Otherwise it inflates the layout and sets the pager's first update to run the
 * first-launch sync and the notification action routing. Each page selection clears that column's
 * notifications on a computation thread, then updates the title, tabs, send button and unread
 * badge on the main thread. The two Rx subscriptions and the style listener live until onDestroy,
 * and the notification listener is attached only between onResume and onPause.
 */
package it.tallarel.android.fenix2.columns

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.TabLayout
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.OvershootInterpolator
import android.widget.ListPopupWindow

import com.bumptech.glide.Glide
import com.crashlytics.android.Crashlytics

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.TweetMarkerService
import it.tallarel.android.fenix2.api.twitter.createList as createTwitterList
import it.tallarel.android.fenix2.api.twitter.toggleLike as toggleTweetLike
import it.tallarel.android.fenix2.compose.ComposeActivity
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.lists.CreateListDialog
import it.tallarel.android.fenix2.messages.ConversationsActivity
import it.tallarel.android.fenix2.messages.MessageUserDialog
import it.tallarel.android.fenix2.navigation.NavigationView
import it.tallarel.android.fenix2.notifications.NotificationAction.Companion.ACTION_SHOW_COLUMN
import it.tallarel.android.fenix2.notifications.NotificationAction.Companion.ACTION_SHOW_FAVORITES
import it.tallarel.android.fenix2.notifications.NotificationAction.Companion.ACTION_SHOW_INTERACTIONS
import it.tallarel.android.fenix2.notifications.NotificationAction.Companion.ACTION_SHOW_MENTIONS
import it.tallarel.android.fenix2.notifications.NotificationAction.Companion.ACTION_SHOW_MESSAGES
import it.tallarel.android.fenix2.peek.PeekAction
import it.tallarel.android.fenix2.search.SearchActivity
import it.tallarel.android.fenix2.sync.AccountsSync
import it.tallarel.android.fenix2.sync.DataTrimScheduler
import it.tallarel.android.fenix2.sync.SettingsSync
import it.tallarel.android.fenix2.sync.SettingsSyncScheduler
import it.tallarel.android.fenix2.sync.SyncScheduler
import it.tallarel.android.fenix2.tweet.entities.MediaEntityDownloader
import it.tallarel.android.fenix2.tweet.entities.media.share
import it.tallarel.android.fenix2.tweet.entities.routeEntity
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.fenix2.widget.ViewPager
import it.tallarel.android.utils.extension.shortToast

import kotlinx.android.synthetic.main.activity_main.*

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class MainActivity : AppCompatActivity() {

  /**
   * Created in onCreate once the pager exists, so the page-selection stream and onResume must not
   * run before that point.
   */
  private lateinit var notifications: MainActivityNotifications
  internal lateinit var navView: NavigationView

  /**
   * Replaced on every column selection so only the visible column's count drives the badge;
   * released in onDestroy.
   */
  private var unreadSubscription: Subscription? = null
  /**
   * Read once when the activity is constructed and never refreshed, which is why changing accounts
   * restarts the activity instead of updating this field.
   */
  private val currentAccount: Account = FenixApp.settings.currentAccount
  /**
   * Resting y of the column title, recorded on the first pre-draw; while it is still -1 the
   * equality check in the unread handler fails and no slide animation runs.
   */
  var columnTitleTop = -1f

  private var columnSubscription: Subscription? = null

  /**
   * Receives forwarded permission results so it sees the outcome of any permission request it made
   * while saving media.
   */
  private val mediaEntityDownloader = MediaEntityDownloader(this)

  /**
   * Kept in a field so the same instance is passed to both the add and the remove call on the
   * settings.
   */
  private val onStyleSettingChange = {
    recreate()
  }

  private val composeTweet = View.OnClickListener {
    startActivity(Intent(this, ComposeActivity::class.java))
  }

  private val composeMessage = View.OnClickListener {
    val dialog = MessageUserDialog()
    dialog.show(supportFragmentManager, null)
  }

  /**
   * Milliseconds shared by the badge fade-in and the title slide so both finish together.
   */
  val titleAnimationDuration = 250L

  /**
   * Built on the first long press, with the account list read once; a null list gives an empty
   * popup, and accounts added later are not shown by this instance.
   */
  private val accountQuickSwitch: ListPopupWindow by lazy {
    val adapter = SwitchAccountsAdapter(this, FenixApp.database.accountStore.getImmediate() ?: emptyList())
    val popup = SwitchAccountPopup(this)
    popup.setOnItemClickListener { _, _, position, _ ->
      val account = adapter.getItem(position)
      // Choosing another account stores its id and restarts through switchAccount, while choosing
      // the current one only closes the popup.
      if (account != currentAccount) {
        FenixApp.settings.currentAccountId = account.id
        switchAccount()
      } else {
        popup.dismiss()
      }
    }
    popup.anchorView = accountImage
    popup.setAdapter(adapter)
    popup
  }

  companion object {
    const val FIRST_LAUNCH = "first_launch"
    const val SWITCH_ACCOUNT = "switch_account"
    const val COLUMN_ID = "column_id"

    fun start(context: Context) {
      context.startActivity(Intent(context, MainActivity::class.java))
    }

    /**
     * Clears the task so this screen becomes its root, and the FIRST_LAUNCH extra later triggers
     * sync scheduling and the first-launch sync.
     */
    fun firstLaunch(context: Context) {
      val i = Intent(context, MainActivity::class.java)
      i.putExtra(FIRST_LAUNCH, true)
      i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
      context.startActivity(i)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme has to be set before super.onCreate and setContentView so the inflated views pick
    // it up.
    applyCurrentTheme()
    super.onCreate(savedInstanceState)
    (supportFragmentManager.findFragmentByTag("CreateListDialog") as? CreateListDialog)?.onCreate = onCreateList

    // A request for a different account stores its id and restarts the activity with a cleared
    // task, carrying the action and column id along. For example, a notification for account B
    // while A is current restarts as B, and the new instance then routes ACTION_SHOW_COLUMN to
    // that column. The early return skips all layout work in the instance being finished.
    if (intent.hasExtra(SWITCH_ACCOUNT)) {
      val account = intent.getParcelableExtra<Account?>(SWITCH_ACCOUNT)
      if (account != null && account != currentAccount) {
        FenixApp.settings.currentAccountId = account.id
        val i = Intent(this, MainActivity::class.java)
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        i.action = intent.action
        i.putExtra(COLUMN_ID, intent.getLongExtra(COLUMN_ID, -1))
        startActivity(i)
        finish()
        return
      }
    }

    // Periodic sync is scheduled only on first launch, while settings sync and data trimming are
    // scheduled on every creation.
    if (intent.hasExtra(FIRST_LAUNCH)) {
      SyncScheduler.scheduleSync(this)
    }
    SettingsSyncScheduler.schedule(this)
    DataTrimScheduler.schedule(this)

    setContentView(R.layout.activity_main)
    // The callback clears itself before doing anything, so routing runs exactly once, after the
    // pager's first update, when its columns can be selected.
    columnPager.onFinishUpdate = {
      columnPager.onFinishUpdate = null
      checkFirstLaunch()

      when (intent?.action) {
        ACTION_SHOW_FAVORITES -> columnPager.showFavorites()
        ACTION_SHOW_MENTIONS -> columnPager.showMentions()
        ACTION_SHOW_MESSAGES -> {
          if (!columnPager.showMessages()) {
            // There is no column for messages so open the separate activity for messages
            startActivity(Intent(this, ConversationsActivity::class.java))
          }
        }
        ACTION_SHOW_INTERACTIONS -> columnPager.showActivity()
        // A missing column id arrives as -1.
        ACTION_SHOW_COLUMN -> columnPager.showColumnWithId(intent.getLongExtra(COLUMN_ID, -1))
      }
    }
    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayShowTitleEnabled(false)

    // Show preview dialog if necessary
    if (FenixApp.settings.showPreviewDialogCount) {
      // The flag is cleared right after showing, so the dialog appears at most once.
      PreviewDialog().show(supportFragmentManager, null)
      FenixApp.settings.showPreviewDialogCount = false
    }

    // With tabs shown, the toolbar scrolls away and snaps; without them, flags of 0 keep it
    // pinned. If the params are not AppBarLayout params, the flags are left unchanged.
    val layoutParams = toolbar.layoutParams as? AppBarLayout.LayoutParams
    if (FenixApp.settings.showColumnTabs) {
      layoutParams?.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
      tabs.visible()
    } else {
      layoutParams?.scrollFlags = 0
      tabs.gone()
    }

    notifications = MainActivityNotifications(this, currentAccount, columnPager)

    navView = findViewById(R.id.navigationView)

    // The listener removes itself on the first pre-draw, so the title's resting position is
    // measured only once, after layout.
    columnTitle.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
      override fun onPreDraw(): Boolean {
        columnTitle.viewTreeObserver.removeOnPreDrawListener(this)
        columnTitleTop = columnTitle.y
        return true
      }
    })
    // Each emission pairs a possibly null column with its index; notifications are cleared off the
    // main thread, and the UI is updated back on it.
    columnSubscription = columnPager.pageSelected()
        .observeOn(Schedulers.computation())
        .doOnNext { it.first?.let { notifications.clearNotifications(it) } }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe { onColumnSelected(it.first, it.second) }
    columnTitleContainer.setOnClickListener { columnPager.goToTop() }

    Glide.with(this).load(currentAccount.profileImageUrl).into(accountImage)
    accountImage.setOnClickListener { drawerLayout.openDrawer(Gravity.START) }
    // Returning true consumes the long press so it is not also handled as a click.
    accountImage.setOnLongClickListener { accountQuickSwitch.show(); true }
    drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {

      override fun onDrawerSlide(drawerView: View?, slideOffset: Float) { }

      override fun onDrawerClosed(drawerView: View?) {
        // Closing the drawer also closes the navigation view's own panel.
        navView.close()
      }

      override fun onDrawerOpened(drawerView: View?) { }

      override fun onDrawerStateChanged(newState: Int) { }
    })

    // Every branch does nothing when its entity or tweet is null, and OpenImage needs both before
    // routing the entity.
    columnPager.setOnPeekAction {
      when (it) {
        is PeekAction.OpenImage -> { it.entity?.let { entity -> it.tweet?.let { routeEntity(entity, it) }?.run(this) } }
        is PeekAction.SaveImage -> { it.entity?.let { mediaEntityDownloader.save(it) } }
        is PeekAction.ShareImage -> { it.entity?.let { it.share(this) } }
        is PeekAction.LikeTweet -> { it.tweet?.let { toggleLike(it) } }
      }
    }
    columnPager.setOnOverscrollListener(object : ViewPager.OnOverscrollListener {
      override fun onOverscroll(gravity: Int, overscroll: Float) {
        // Only overscroll at the start edge opens the drawer, and only past 80, so a value of 81
        // opens it while 80 does not.
        if (gravity == Gravity.START && overscroll > 80f) {
          drawerLayout.openDrawer(gravity)
        }
      }
    })

    val onTabSelectedListener = object : TabLayout.OnTabSelectedListener {
      // Tapping the selected tab again scrolls the column to the top, and selecting another tab
      // shows its column and closes the drawer.
      override fun onTabReselected(tab: TabLayout.Tab?) {
        columnPager.goToTop()
      }
      override fun onTabUnselected(tab: TabLayout.Tab?) { }
      override fun onTabSelected(tab: TabLayout.Tab?) { tab?.let { showColumn(it.position) } }
    }
    tabs.addOnTabSelectedListener(onTabSelectedListener)

    markAllRead.setOnClickListener {
      // Marks every direct message of the account this activity was built for as read.
      FenixApp.database.directMessages.markAllRead(currentAccount.id)
    }
    FenixApp.settings.addStyleChangeListeners(onStyleSettingChange)

    // A compose-message launch opens the recipient dialog on top of the columns.
    if (intent.action == "it.tallarel.android.fenix2.COMPOSE_MESSAGE") {
      val dialog = MessageUserDialog()
      dialog.show(supportFragmentManager, null)
    }
  }

  /**
   * Keeps the navigation view, tabs, send button, mark-all-read button, title and unread badge in
   * line with the selected page.
   */
  private fun onColumnSelected(column: Column?, index: Int) {
    navView.pageSelected(index)
    tabs.getTabAt(index)?.select()
    // A null column leaves the send button as it was.
    if (column != null) {
      updateSendButton(column)
    }
    if (column?.type == Column.Type.MESSAGES) {
      markAllRead.visible()
      markAllRead.scaleX = 0.5f
      markAllRead.scaleY = 0.5f
      // The button pops in from half size to full over 200 ms, with an overshoot.
      markAllRead.animate().setDuration(200).setInterpolator(OvershootInterpolator()).scaleX(1f).scaleY(1f)
    } else {
      markAllRead.gone()
    }

    // Goes through the overridden setTitle into columnTitle, so a null column clears the title.
    title = column?.getLabel(this)
    columnUnreadBadge.gone()
    // Dropping the previous subscription stops the old column's counts from reaching the badge.
    unreadSubscription?.unsubscribe()
    // If the pager returns no count stream, nothing subscribes and the badge stays hidden.
    unreadSubscription = columnPager.unreadCount(index)
        ?.observeOn(AndroidSchedulers.mainThread())
        ?.subscribe {
          navView.updateUnreadCount(index, it)
          Timber.d("UNREAD COUNT $it")
          if (it > 0) {
            // The animation runs only while the title still sits at its resting y, which means the
            // badge was hidden. Later counts only update the text. If the badge makes the title
            // move from y 20 to y 10, translationY starts at 10 and slides to 0.
            if (columnTitle.y == columnTitleTop) {
              // Fade the badge in and slide the title from its old position on the next frame
              columnUnreadBadge.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                  columnUnreadBadge.viewTreeObserver.removeOnPreDrawListener(this)
                  columnUnreadBadge.alpha = 0f
                  columnUnreadBadge.animate().setDuration(titleAnimationDuration).alpha(1f)
                  return true
                }
              })
              columnTitle.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                  columnTitle.viewTreeObserver.removeOnPreDrawListener(this)
                  columnTitle.translationY = columnTitleTop - columnTitle.y
                  columnTitle.animate().setDuration(titleAnimationDuration).translationY(0f)
                  return true
                }
              })
            }
            columnUnreadBadge.text = column?.getUnreadLabel(this@MainActivity, it)
            columnUnreadBadge.visible()
          } else {
            // A count of zero hides the badge.
            columnUnreadBadge.gone()
          }
        }
  }

  override fun onResume() {
    super.onResume()
    // Notifications reach this screen only while it is in the foreground.
    FenixApp.notifications.addListener(notifications::onNotification)
  }

  override fun onPause() {
    super.onPause()
    FenixApp.notifications.removeListener(notifications::onNotification)
  }

  /**
   * Message columns switch the floating button to start a message dialog; all other columns open
   * the tweet composer.
   */
  private fun updateSendButton(currentColumn: Column) {
    if (currentColumn.type == Column.Type.MESSAGES) {
      composeButton.setImageResource(R.drawable.ic_message)
      composeButton.setOnClickListener(composeMessage)
    } else {
      composeButton.setImageResource(R.drawable.ic_add)
      composeButton.setOnClickListener(composeTweet)
    }
  }

  /**
   * Uses the account id from settings at call time. Success is ignored and failures are only
   * logged.
   */
  fun toggleLike(tweet: Tweet) {
    toggleTweetLike(tweet, FenixApp.settings.currentAccountId,
        FenixApp.api.twitterClient(), FenixApp.database.tweetStore,
        FenixApp.database.mentions)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({}, {
          Timber.e(it, "Cannot toggle like")
        })
  }

  /**
   * Two independent IO jobs run. The loading indicator depends only on the accounts sync and is
   * turned off on success or error.
   */
  private fun checkFirstLaunch() {
    if (intent.hasExtra(FIRST_LAUNCH)) {
      columnPager.setLoading(true)

      Observable.defer<Unit> {
        // Reads the account from settings when the job runs, not the field captured at
        // construction.
        val currentAccount = FenixApp.settings.currentAccount
        SettingsSync().sync(currentAccount)
        Observable.just(Unit)
      }
          .subscribeOn(Schedulers.io())
          .subscribe()

      Observable.defer<Unit> {
        val currentAccount = FenixApp.settings.currentAccount
        Timber.d("Sync current account after first launch $currentAccount")
        AccountsSync().sync(currentAccount)
        Timber.d("Sync current account finished")
        Observable.just(Unit)
      }
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe({ columnPager.setLoading(false) }, {
            Timber.e(it, "There was an error during account first sync")
            columnPager.setLoading(false)
          })
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // Releases both Rx subscriptions and the style listener registered in onCreate.
    columnSubscription?.unsubscribe()
    unreadSubscription?.unsubscribe()
    FenixApp.settings.removeStyleChangeListeners(onStyleSettingChange)
    // Started with the account captured when this activity was created.
    TweetMarkerService.start(this, currentAccount)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    mediaEntityDownloader.onRequestPermissionsResult(requestCode, permissions, grantResults)
  }

  /**
   * Writes into the custom title view, since the toolbar's own title display is turned off in
   * onCreate.
   */
  override fun setTitle(title: CharSequence?) {
    columnTitle.text = title
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    val item = menu?.add(0, R.id.action_search, 0, R.string.search)
    // The drawable is mutated before tinting so the white filter does not change other users of
    // the same drawable.
    val searchIcon = getDrawable(R.drawable.ic_search).mutate()
    searchIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
    item?.icon = searchIcon
    item?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem?): Boolean {
    return if (item?.itemId == R.id.action_search) {
      SearchActivity.start(this)
      true
    } else {
      super.onOptionsItemSelected(item)
    }
  }

  /**
   * Settings already hold the new account id; the cleared task replaces this instance with one
   * that reads it at construction.
   */
  fun switchAccount() {
    drawerLayout.closeDrawers()
    val mainActivityIntent = Intent(this, MainActivity::class.java)
    mainActivityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    startActivity(mainActivityIntent)
  }

  fun showColumn(position: Int) {
    drawerLayout.closeDrawers()
    columnPager.showColumn(position)
  }

  fun closeDrawer() {
    drawerLayout.closeDrawers()
  }

  // Toasts come from the main thread after the list is created. Failures are reported to
  // Crashlytics and logged. Assigned to each create-list dialog, also one restored with the screen.
  private val onCreateList: (String, String, Boolean) -> Unit = { name, description, public ->
    createTwitterList(FenixApp.api.twitterClient(), FenixApp.database.twitterLists, name, description, public)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ shortToast(this@MainActivity.getString(R.string.list_created, it.name)) }, {
          Crashlytics.logException(it)
          Timber.e(it, "Cannot create list")
          shortToast(R.string.cannot_create_list)
        })
  }

  /**
   * The tag must match the one looked up in onCreate so a dialog restored with the screen gets its
   * callback attached again.
   */
  fun createList() {
    closeDrawer()
    CreateListDialog().apply {
      onCreate = onCreateList
      show(supportFragmentManager, "CreateListDialog")
    }
  }

  override fun onSaveInstanceState(outState: Bundle?) {
    // Only calls super, so no extra state is saved.
    super.onSaveInstanceState(outState)
  }
}
