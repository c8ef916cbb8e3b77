/*
 * Shows a themed banner over other apps with the pending status text, a countdown bar and send and
 * cancel buttons, then sends the status when the undo interval runs out. onCreate resolves the
 * theme colours, inflates the banner and adds it to its own overlay window with a slide-in.
 * onStartCommand reads the extras that start puts in and hands them to setup, which styles the
 * banner, starts the countdown, wires the buttons and schedules the automatic send on handler.
 * Each exit path clears the handler, slides the banner up and stops the service, and onDestroy
 * then removes the window. setup relies on onCreate having already set undoView and the colours.
 */
package it.tallarel.android.fenix2.compose

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.AnticipateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.theme.appThemes
import it.tallarel.android.utils.extension.tint
import it.tallarel.android.utils.view.SimpleAnimatorListener

class ComposeUndoService : Service() {

  private var undoView: View? = null
  private var windowManager: WindowManager? = null

  private var backgroundColor = Color.WHITE
  private var primaryColor = Color.BLACK
  private var secondaryColor = Color.GRAY
  private var accentColor = Color.RED
  private var buttonBackground = Color.WHITE

  /**
   * The automatic send and both buttons share this handler, so removeCallbacksAndMessages(null) on
   * a button press is what cancels the pending automatic send.
   */
  internal val handler = Handler()

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?,
                              flags: Int, startId: Int): Int {
    // If either extra is missing, setup is skipped and the banner added in onCreate gets no text,
    // countdown or actions.
    val update = intent?.getParcelableExtra<StatusUpdate>("status")
    val accounts = intent?.getParcelableArrayExtra("accounts")
    if (update != null && accounts != null) {
      // A parcelable array extra comes back as Array<Parcelable>, so each element is cast back to
      // Account.
      setup(update, accounts.map { it as Account })
    }
    // If the process is killed, the service is not restarted, so a pending automatic send is lost
    // rather than retried.
    return START_NOT_STICKY
  }

  private fun setup(update: StatusUpdate, accounts: List<Account>) {
    val interval = FenixApp.settings.composeUndoInterval.toLong()
    // The setting is in seconds, for example 5 becomes 5000 ms. The same value drives the progress
    // animation and the send delay, so the bar empties just as the send fires.
    val delay = interval * 1000L

    val outerContainer = undoView?.findViewById<View>(R.id.statusContainer)
    (outerContainer?.background as? GradientDrawable)?.setColor(backgroundColor)

    val statusText = undoView?.findViewById<TextView>(R.id.statusText)
    statusText?.text = update.text
    statusText?.setTextColor(primaryColor)

    val progressBar = undoView?.findViewById<ProgressBar>(R.id.undoCountDown)
    (progressBar?.progressDrawable as? GradientDrawable)?.setColor(accentColor)
    // Counts the progress down linearly from 500 to 0 over delay, for example 100 units per second
    // when delay is 5000 ms.
    val animator = ObjectAnimator.ofInt(progressBar, "progress", 500, 0)
    animator.duration = delay
    animator.interpolator = LinearInterpolator()
    animator.start()

    val sendButton = undoView?.findViewById<ImageButton>(R.id.sendButton)
    val cancelButton = undoView?.findViewById<ImageButton>(R.id.cancelButton)

    sendButton?.let { it.tint(accentColor) }
    cancelButton?.let { it.tint(accentColor) }

    // The resource id is read in onCreate, where a missing attribute gives -1, so only a positive
    // id is applied.
    if (buttonBackground > 0) {
      sendButton?.setBackgroundResource(buttonBackground)
      cancelButton?.setBackgroundResource(buttonBackground)
    }

    val container = undoView?.findViewById<View>(R.id.outerContainer)
    // Cancel saves the update as a draft and opens ComposeActivity with the value returned by
    // drafts.add as "from_draft". FLAG_ACTIVITY_NEW_TASK is required because the activity is
    // started from a Service context.
    cancelButton?.setOnClickListener {
      handler.removeCallbacksAndMessages(null)
      startActivity(Intent(this, ComposeActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK
        putExtra("from_draft", FenixApp.database.drafts.add(update))
      })
      animateOut(container) {
        stopSelf()
      }
    }
    sendButton?.setOnClickListener {
      handler.removeCallbacksAndMessages(null)
      animateOut(container) {
        stopSelf()
        ComposeService.send(this, accounts, update)
      }
    }

    // Send automatically once the undo interval has elapsed
    handler.postDelayed({
      animateOut(container) {
        stopSelf()
        ComposeService.send(this, accounts, update)
      }
    }, delay)
  }

  /**
   * Moves the view up by top + height so its bottom ends at the window top, for example -200 px
   * for top 0 and height 200. If the view is null, onEnd runs at once so the service still stops.
   */
  internal fun animateOut(view: View?, onEnd: () -> Unit) {
    view?.apply {
      animate().setDuration(300).setInterpolator(AnticipateInterpolator(1f))
          .translationY(-(top + height).toFloat())
          .setListener(object : SimpleAnimatorListener() {
            override fun onAnimationEnd(animation: Animator?) {
              onEnd()
            }
          })
    } ?: onEnd()
  }

  override fun onCreate() {
    super.onCreate()
    // Applies the current app theme's main style to a new Theme to resolve colours. Indices 0 to 4
    // below follow the order of this attribute array, and a missing colour falls back to 0.
    val theme = appThemes[FenixApp.settings.currentTheme]
    val overlayTheme = resources.newTheme()
    overlayTheme.applyStyle(theme.main, true)
    val styledAttributes = overlayTheme.obtainStyledAttributes(intArrayOf(
        R.attr.media_preview_background,
        android.R.attr.textColorPrimary,
        android.R.attr.textColorSecondary,
        R.attr.colorAccent,
        R.attr.selectableItemBackgroundBorderless))
    backgroundColor = styledAttributes.getColor(0, 0)
    primaryColor = styledAttributes.getColor(1, 0)
    secondaryColor = styledAttributes.getColor(2, 0)
    accentColor = styledAttributes.getColor(3, 0)
    buttonBackground = styledAttributes.getResourceId(4, -1)
    styledAttributes.recycle()

    // Inflated with no parent because the view becomes the root of its own overlay window.
    undoView = LayoutInflater.from(this).inflate(R.layout.view_compose_undo, null)

    undoView?.findViewById<View>(R.id.outerContainer)?.let { container ->
      container.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
        // Runs once laid out, so top and height are known. It removes itself so the entrance runs
        // once: the container starts just above the window and overshoots into place over 400 ms.
        override fun onPreDraw(): Boolean {
          container.viewTreeObserver.removeOnPreDrawListener(this)
          container.translationY = -(container.top + container.height).toFloat()
          container.animate()
              .setDuration(400)
              .setInterpolator(OvershootInterpolator(1f))
              .translationY(0f)
          return true
        }
      })

    }

    // From API 26, TYPE_APPLICATION_OVERLAY is the window type that apps can use for overlays.
    // Older releases use TYPE_PHONE.
    val layoutFlag = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
      WindowManager.LayoutParams.TYPE_PHONE
    else
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    // The window is full width and as tall as its content. FLAG_NOT_FOCUSABLE keeps key input with
    // the app behind, and touches outside the banner pass through.
    val layoutParams = WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.WRAP_CONTENT, layoutFlag,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT)

    layoutParams.gravity = Gravity.START or Gravity.TOP
    layoutParams.x = 0
    layoutParams.y = 0

    windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
    windowManager?.addView(undoView, layoutParams)
  }

  /**
   * Runs after stopSelf on any of the three exit paths and takes the overlay window off the
   * screen.
   */
  override fun onDestroy() {
    super.onDestroy()
    undoView?.apply {
      windowManager?.removeView(this)
    }
  }

  companion object {
    /**
     * The accounts are turned into an array so they travel as a parcelable array extra under the
     * key that onStartCommand reads.
     */
    fun start(context: Context, statusUpdate: StatusUpdate, tweetingAccounts: List<Account>) {
      val intent = Intent(context, ComposeUndoService::class.java).apply {
        putExtra("status", statusUpdate)
        putExtra("accounts", tweetingAccounts.toTypedArray())
      }
      context.startService(intent)
    }
  }
}
