/*
 * Shows a list dialog of actions for one tapped entity of a tweet: a hashtag, a user mention or a
 * URL. The entity and tweet travel as parcelables in the arguments bundle built by create and are
 * read back in onCreate, before the title and adapter use them. Each row is a string resource id
 * that also serves as the action key. The click listener sends it to a handler that opens compose
 * or search, copies, shares, or adds a mute filter.
 */
package it.tallarel.android.fenix2.tweet.actions

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.compose.ComposeActivity
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.store.Filters
import it.tallarel.android.fenix2.filters.Filter
import it.tallarel.android.fenix2.search.SearchActivity
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.tweet.entities.display.HashtagEntity
import it.tallarel.android.fenix2.tweet.entities.display.UrlEntity
import it.tallarel.android.fenix2.tweet.entities.display.UserMentionEntity
import it.tallarel.android.fenix2.util.copyToClipboard
import it.tallarel.android.fenix2.util.sharePlainText
import it.tallarel.android.utils.adapter.BindableListAdapter
import it.tallarel.android.utils.dialog.BaseListDialog

/**
 * Items are string resource ids, so the row label and the action it triggers are the same value.
 */
class EntityActionsDialog : BaseListDialog<Int>() {

    /**
     * Set in onCreate, so getTitle and initAdapter must only run after it.
     */
    private lateinit var entity: DisplayEntity
    private lateinit var tweet: Tweet

    private val filters: Filters = FenixApp.database.filters
    /**
     * List order is row order; hashtags lack share, mentions lack copy and share, and URLs lack
     * mute and search.
     */
    private val hashtagActions = listOf(R.string.tweet, R.string.copy, R.string.mute, R.string.search)
    private val userMentionActions = listOf(R.string.tweet, R.string.mute, R.string.search)
    private val urlActions = listOf(R.string.tweet, R.string.copy, R.string.share)

    init {
        // The listener is set at construction, but entity is only read on a click, which comes
        // after onCreate.
        clickListener = { _, item ->
            when (item) {
                R.string.tweet  -> tweet(entity)
                R.string.copy   -> copy(entity)
                R.string.mute   -> mute(entity)
                R.string.search -> search(entity)
                R.string.share  -> share(entity)
                else            -> throw NotImplementedError()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The double-bang throws if the dialog was built without create or a key is missing.
        tweet  = arguments?.getParcelable<Tweet>("tweet")!!
        entity = arguments?.getParcelable<DisplayEntity>("entity")!!
    }

    /**
     * A hashtag with text "kotlin" gives the title "#kotlin"; a URL shows displayUrl, while its
     * actions use resolvedUrl.
     */
    override fun getTitle(): String? = when (entity) {
        is HashtagEntity      -> "#${(entity as HashtagEntity).text}"
        is UserMentionEntity  -> "@${(entity as UserMentionEntity).userScreenName}"
        is UrlEntity          -> (entity as UrlEntity).displayUrl
        else                  -> null
    }

    override fun showCancelButton() = false

    override fun initAdapter(): EntityActionsAdapter {
        // Any other entity type gets no rows.
        val actions = when (entity) {
            is HashtagEntity     -> hashtagActions
            is UrlEntity         -> urlActions
            is UserMentionEntity -> userMentionActions
            else                 -> emptyList()
        }
        return EntityActionsAdapter(activity, actions, tweet)
    }

    private fun tweet(entity: DisplayEntity) {
        getEntityText(entity)?.let { ComposeActivity.start(context, it) }
    }

    private fun copy(entity: DisplayEntity) {
        getEntityText(entity)?.let { copyToClipboard(context, it) }
    }

    private fun search(entity: DisplayEntity) {
        getEntityText(entity)?.let { SearchActivity.start(context, it) }
    }

    private fun share(entity: DisplayEntity) {
        getEntityText(entity)?.let { sharePlainText(activity, it) }
    }

    private fun mute(entity: DisplayEntity) {
        // Only hashtags and user mentions yield a filter; a mention keeps both the user id and the
        // screen name.
        val filter = when (entity) {
            is HashtagEntity     -> Filter.Hashtag(-1, entity.text)
            is UserMentionEntity -> Filter.User(-1, entity.userId, entity.userScreenName)
            else                 -> null
        }

        // For a URL the filter is null and nothing is stored.
        filter?.let { filters.add(it) }
    }

    private fun getEntityText(entity: DisplayEntity) = when (entity) {
        is HashtagEntity        -> "#${entity.text}"
        is UrlEntity            -> entity.resolvedUrl
        is UserMentionEntity    -> "@${entity.userScreenName}"
        else                    -> null
    }

    companion object {
        /**
         * These keys must match the ones read in onCreate.
         */
        fun create(entity: DisplayEntity, tweet: Tweet): EntityActionsDialog {
            val dialog = EntityActionsDialog()
            val bundle = Bundle()
            bundle.putParcelable("entity", entity)
            bundle.putParcelable("tweet", tweet)
            dialog.arguments = bundle
            return dialog
        }
    }

    class EntityActionsAdapter(context: Context, items: List<Int>, private val tweet: Tweet) : BindableListAdapter<Int>(context, 0, items) {

        override fun newView(inflater: LayoutInflater, position: Int, container: ViewGroup?): View {
            return inflater.inflate(R.layout.item_simple_text, container, false)
        }

        override fun bindView(value: Int, position: Int, view: View?) {
            // The cast requires item_simple_text to have a TextView as its root.
            val textView = view as TextView
            textView.text = context.getString(value)
        }
    }
}
