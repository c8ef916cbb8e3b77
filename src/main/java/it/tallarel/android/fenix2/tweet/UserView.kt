/*
 * Lays out a user row with an avatar column on the left, an optional follower line above
 * everything, and a stacked column of name, screen name and optional description to the right of
 * the avatar. The children come from inflated XML and are looked up by id. onMeasure subtracts the
 * avatar and badge widths from the width the text may use and sums the row heights. onLayout then
 * places the same children in the same order. bindTo fills the views from a User and toggles
 * visibility, which decides which rows the next measure and layout pass includes.
 */
package it.tallarel.android.fenix2.tweet

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.ui.widget.AvatarView
import it.tallarel.android.fenix2.util.getHeightWithMargins
import it.tallarel.android.fenix2.util.getMeasuredHeightWithMargins
import it.tallarel.android.fenix2.util.getMeasuredWidthWithMargins
import it.tallarel.android.fenix2.util.getWidthWithMargins
import it.tallarel.android.fenix2.util.heightWithMargins
import it.tallarel.android.fenix2.util.measuredHeightWithMargins
import it.tallarel.android.fenix2.util.measuredWidthWithMargins
import it.tallarel.android.fenix2.util.widthWithMargins
import it.tallarel.android.fenix2.util.isVisible
import it.tallarel.android.fenix2.util.layoutView
import it.tallarel.android.fenix2.widget.ClickableTextView

class UserView(context: Context?, attrs: AttributeSet?) : ViewGroup(context, attrs) {
    /**
     * Each access runs findViewById again and nothing is cached; if one of these four ids is
     * missing from the inflated layout, the non-null cast throws.
     */
    private val username: TextView
        get() = findViewById(R.id.username) as TextView

    private val userScreenName: TextView
        get() = findViewById(R.id.userScreenName) as TextView

    private val profileImage: AvatarView
        get() = findViewById(R.id.profileImage) as AvatarView

    private val verifiedBadge: ImageView
        get() = findViewById(R.id.verifiedBadge) as ImageView

    // Optional views: not every layout using this view contains them
    private val description: ClickableTextView?
        get() = findViewById(R.id.description) as ClickableTextView?

    private val isFollower: TextView?
        get() = findViewById(R.id.isFollower) as TextView?

    override fun generateLayoutParams(attrs: AttributeSet) = MarginLayoutParams(context, attrs)

    /**
     * Both -2 values are WRAP_CONTENT, so children added without XML params wrap their content and
     * have zero margins.
     */
    override fun generateDefaultLayoutParams() = MarginLayoutParams(-2, -2)

    /**
     * Font sizes are applied here because the child lookups only work once the XML children have
     * been inflated.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        updateFontSize()
    }

    fun updateFontSize() {
        // Skipped in the layout editor preview, so the views keep their XML text sizes there; all
        // sizes are in sp.
        if (!isInEditMode) {
            val fontSize = FenixApp.settings.fontSize
            username.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.userName())
            userScreenName.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.screenName())
            description?.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.tweetText())
        }
    }

    /**
     * The width is always the spec size. The height is the sum of the visible text rows and the
     * follower line plus vertical padding; the avatar's height is not added.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        var height = 0
        var heightUsed = 0
        var widthUsed = 0

        // The follower line is measured with widthUsed still 0, so it may span the full width, and
        // its height pushes every later row down.
        isFollower?.let {
            if (it.isVisible) {
                measureChildWithMargins(it, widthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed)
                heightUsed += it.measuredHeightWithMargins
            }
        }

        measureChildWithMargins(profileImage, widthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed)
        // The accumulated widthUsed narrows the width offered to every text child measured after
        // this.
        widthUsed += profileImage.measuredWidthWithMargins

        if (verifiedBadge.isVisible) {
            measureChildWithMargins(verifiedBadge, widthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed)
            widthUsed += verifiedBadge.measuredWidthWithMargins
        }

        // Username and screen name are always measured; only the two nullable views are skipped
        // when they are absent or hidden.
        measureChildWithMargins(username, widthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed)
        heightUsed += username.measuredHeightWithMargins

        measureChildWithMargins(userScreenName, widthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed)
        heightUsed += userScreenName.measuredHeightWithMargins

        description?.let {
            if (it.isVisible) {
                measureChildWithMargins(it, widthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed)
                heightUsed += it.measuredHeightWithMargins
            }
        }


        height += heightUsed + paddingTop + paddingBottom
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Rows are placed in the same order as in onMeasure, and currentTop advances by each
        // height including margins.
        var currentTop = paddingTop

        isFollower?.let {
            if (it.isVisible) {
                layoutView(it, paddingLeft, currentTop, it.measuredWidth, it.measuredHeight)
                currentTop += it.heightWithMargins
            }
        }


        layoutView(profileImage, paddingLeft, currentTop, profileImage.measuredWidth, profileImage.measuredHeight)
        // The badge is offset by two thirds of its size. For a 30px badge, 30 / 3 * 2 = 20, so it
        // starts 20px inside the avatar's right and bottom edges and sticks out 10px.
        if (verifiedBadge.isVisible) {
            // The badge overlaps the bottom-right corner of the avatar
            layoutView(verifiedBadge,
                    profileImage.right - verifiedBadge.measuredWidth / 3 * 2,
                    profileImage.bottom - verifiedBadge.measuredHeight / 3 * 2,
                    verifiedBadge.measuredWidth,
                    verifiedBadge.measuredHeight)
        }

        val avatarColumnWidth = profileImage.widthWithMargins
        val textLeft = paddingLeft + avatarColumnWidth
        val textRight = paddingRight
        // For example, width 400, paddingLeft 16, avatar 64 plus 8 margin and paddingRight 16 give
        // textLeft 88 and lineWidth 400 - 88 - 16 = 296. The text rows get this full width rather
        // than their measured width.
        val lineWidth = r - l - textLeft - textRight

        layoutView(username, textLeft, currentTop, lineWidth, username.measuredHeight)
        currentTop += username.heightWithMargins

        layoutView(userScreenName, textLeft, currentTop, lineWidth, userScreenName.measuredHeight)
        currentTop += userScreenName.heightWithMargins

        description?.let {
            if (it.isVisible) {
                layoutView(it, textLeft, currentTop, lineWidth, it.measuredHeight)
                currentTop += it.heightWithMargins
            }
        }
    }

    /**
     * Visibility changes made here only affect layout on the next pass, since onMeasure and
     * onLayout skip hidden optional views.
     */
    fun bindTo(user: User) {

        with(user) {
            showProfileImage(context, this@UserView.profileImage)
            this@UserView.username.text = name
            this@UserView.userScreenName.text = "@$screenName"

            this@UserView.description?.let {
                // A null or empty description hides the view, which removes its row from the
                // measured height.
                if (description.isNullOrEmpty())
                    it.visibility = GONE
                else {
                    it.text = description
                    it.visibility = VISIBLE
                }
            }

            this@UserView.isFollower?.let {
                it.visibility = if (isFollower) VISIBLE else GONE
            }

            this@UserView.verifiedBadge.visibility = if (isVerified) VISIBLE else GONE

        }
    }

}
