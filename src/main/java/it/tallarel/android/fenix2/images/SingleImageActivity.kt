/*
 * Shows a single tweet media item, or a user's profile image, full-screen in a zoomable view. The
 * static start methods put the item into the intent and, when a source view is given, set up a
 * shared-element transition named "tweetImage". onCreate reads whichever extra is present and
 * builds a Glide request chain for it. The request listeners release the postponed enter
 * transition. The menu actions for share, save and view-on-web work only on the media item kept in
 * entity.
 */
package it.tallarel.android.fenix2.images

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.github.chrisbanes.photoview.OnPhotoTapListener
import com.github.chrisbanes.photoview.OnSingleFlingListener

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.messages.DmImageLoader
import it.tallarel.android.fenix2.tweet.entities.FlickrLoader
import it.tallarel.android.fenix2.tweet.entities.MediaEntityDownloader
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.fenix2.tweet.entities.media.share
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.fenix2.util.launchUrl

import kotlinx.android.synthetic.main.activity_single_image.*

import timber.log.Timber

class SingleImageActivity : AppCompatActivity() {


    companion object {
        /**
         * A view may be passed only with an Activity context, because the cast to Activity throws
         * otherwise.
         */
        fun start(context: Context, mediaEntity: MediaEntity, view: View? = null) {
            val intent = Intent(context, SingleImageActivity::class.java)
            intent.putExtra("entity", mediaEntity)
            if (view != null) {
                val options = ActivityOptionsCompat
                        .makeSceneTransitionAnimation(context as Activity, view, "tweetImage")
                context.startActivity(intent, options.toBundle())
            } else {
                context.startActivity(intent)
            }
        }

        /**
         * Same as the entity variant, but the item goes under "user". Because there is no "entity"
         * extra, onCreate takes the profile path.
         */
        fun start(context: Context, user: User, view: View? = null) {
            val intent = Intent(context, SingleImageActivity::class.java)
            intent.putExtra("user", user)
            if (view != null) {
                val options = ActivityOptionsCompat
                        .makeSceneTransitionAnimation(context as Activity, view, "tweetImage")
                context.startActivity(intent, options.toBundle())
            } else {
                context.startActivity(intent)
            }
        }
    }

    /**
     * Set only on the media path. It stays null for profile images, so the menu actions then do
     * nothing.
     */
    private var entity: MediaEntity? = null
    private val mediaEntityDownloader = MediaEntityDownloader(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        applyCurrentTheme(this)
        super.onCreate(savedInstanceState)
        // The enter transition stays postponed until the first image resource is ready, or the
        // standard-size or profile image fails. The listeners restart it through
        // scheduleStartPostponedTransition.
        postponeEnterTransition()
        setContentView(R.layout.activity_single_image)

        setSupportActionBar(toolbar)
        title = ""
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A tap toggles the toolbar, so the image can be viewed without it.
        image.setOnPhotoTapListener(object : OnPhotoTapListener {
            override fun onPhotoTap(view: ImageView?, x: Float, y: Float) {
                supportActionBar?.let { if (it.isShowing) it.hide() else it.show() }
            }
        })

        // Any fling closes the viewer, whatever its direction or speed.
        image.setOnSingleFlingListener(object : OnSingleFlingListener {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
                finish()
                return true
            }
        })

        // This must match the name given to makeSceneTransitionAnimation in start, so the shared
        // element maps onto this view.
        image.transitionName = "tweetImage"
        // The entity extra wins when both could be present. A missing extra yields null, and the
        // loader then finishes the activity.
        if (intent.hasExtra("entity")) {
            entity = intent.getParcelableExtra<MediaEntity>("entity")
            loadImage(image, entity)
        } else {
            val user = intent.getParcelableExtra<User>("user")
            loadUserProfileImage(image, user)
        }
    }

    /**
     * Starting while the view still awaits layout would run the transition against stale bounds.
     * In that case the start waits for the next pre-draw, and the listener removes itself so it
     * fires only once.
     */
    private fun scheduleStartPostponedTransition(sharedElement: View) {
        if (!sharedElement.isLayoutRequested) {
            startPostponedEnterTransition()
        } else {
            sharedElement.viewTreeObserver.addOnPreDrawListener(
                    object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            sharedElement.viewTreeObserver.removeOnPreDrawListener(this)
                            startPostponedEnterTransition()
                            return true
                        }
                    })
        }
    }

    /**
     * The full profile image is requested with the thumbnail URL as a Glide thumbnail. Whichever
     * first resource arrives releases the transition. On failure, only the full image's error
     * releases it; a failed thumbnail alone keeps waiting.
     */
    private fun loadUserProfileImage(view: ImageView, user: User?) {
        if (user == null) {
            finish()
            return
        }

        val thumbListener = SimpleRequestListener({ model, resource, isFirstResource ->
            if (isFirstResource)
                scheduleStartPostponedTransition(view)
            Timber.d("THUMB res image ready $model")
            // Returning false lets Glide still put the resource into the view.
            false
        }, { e, model, isFirstResource ->
            Timber.e(e, "Cannot load image $model")
            false
        })

        val imageListener = SimpleRequestListener({ model, resource, isFirstResource ->
            if (isFirstResource)
                scheduleStartPostponedTransition(view)
            Timber.d("PROFILE image ready $model")
            false
        }, { e, model, isFirstResource ->
            Timber.e(e, "Cannot load image $model")
            scheduleStartPostponedTransition(view)
            false
        })

        val glide = Glide.with(this)
        glide
                .load(user.profileImageUrl)
                .listener(imageListener)
                .thumbnail(glide.load(user.profileImageThumbnail)
                        .listener(thumbListener))
                .into(view)

    }

    private fun loadImage(view: ImageView, entity: MediaEntity?) {

        if (entity == null) {
            finish()
            return
        }

        // Both resolutions derive from this one URL. The high-resolution request appends ":orig"
        // to it.
        val url = entity.thumbUrl

        val glide = Glide.with(view.context)

        // This listener is the only one whose error releases the transition on the media path. It
        // covers the standard request, whether that request is the thumbnail of the
        // high-resolution one or the Flickr or plain request.
        val standardListener = SimpleRequestListener({ model, resource, isFirstResource ->
            if (isFirstResource)
                scheduleStartPostponedTransition(view)
            Timber.d("STANDART res image ready $model")
            false
        }, { e, model, isFirstResource ->
            Timber.e(e, "Cannot load image $model")
            scheduleStartPostponedTransition(view)
            false
        })

        val highResListener = SimpleRequestListener({ model, resource, isFirstResource ->
            if (isFirstResource)
                scheduleStartPostponedTransition(view)
            Timber.d("HIGH res image ready $model")
            false
        }, { e, model, isFirstResource ->
            Timber.e(e, "Cannot load image $model")
            // A failed ":orig" load leaves the transition to the standard listener, which also
            // runs as this request's thumbnail.
            false
        })

        // The standard and high-resolution requests share one loader built from the current
        // account.
        val dmImageLoader = DmImageLoader(FenixApp.settings.currentAccount)
        val standardResRequest = glide.using<String>(dmImageLoader).load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .fitCenter()
                .dontAnimate()
                .listener(standardListener)

        // The standard request doubles as the thumbnail. The standard image shows first and is
        // replaced when the ":orig" image arrives.
        val highResRequest = glide.using<String>(dmImageLoader)
                .load(url + ":orig")
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .fitCenter()
                .thumbnail(standardResRequest)
                .listener(highResListener)

        // Only Image entities get the two-step high-resolution chain. Flickr entities load the
        // same URL through FlickrLoader, with no thumbnail, and any other kind loads the standard
        // request alone.
        when (entity) {
            is MediaEntity.Image ->
                highResRequest.into(view)
            is MediaEntity.Flickr -> {
                // The Flickr request reuses standardListener, so its readiness or failure releases
                // the transition like a standard load.
                val flickrLoader = FlickrLoader()
                glide.using<String>(flickrLoader)
                        .load(url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .fitCenter()
                        .dontAnimate()
                        .listener(standardListener)
                        .into(view)
            }
            else ->
                standardResRequest.into(view)

        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.activity_image, menu)
        return true
    }

    /**
     * Share, save and view-on-web act only when entity is set, then fall through to super. Home
     * finishes the activity and returns true at once.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.action_share_image -> {
                entity?.let { share(it, this) }
            }
            R.id.action_save_image -> {
                entity?.let { mediaEntityDownloader.save(it) }
            }
            R.id.action_view_on_web -> {
                entity?.let { launchUrl(this, it.url) }
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
