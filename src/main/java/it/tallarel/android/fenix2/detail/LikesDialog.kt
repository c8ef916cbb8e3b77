/*
 * Shows the users who liked a tweet. newInstance stores the tweet id in the fragment arguments
 * under "id". onCreateDialog inflates the likes layout, reads the id back and assigns it to the
 * LikesView before the dialog shows, because the view starts loading only once attached.
 * getLikersIds is the blocking network step behind that view: it downloads the favorited popup,
 * takes the htmlUsers HTML out of the JSON reply and collects the numeric data-user-id of every
 * image.
 */
package it.tallarel.android.fenix2.detail

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater

import it.tallarel.android.fenix2.R
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.jsoup.Jsoup
import timber.log.Timber

class LikesDialog : DialogFragment() {

    companion object {
        fun newInstance(tweetId : Long) : LikesDialog {
            val fragment = LikesDialog()
            val args = Bundle()
            args.putLong("id", tweetId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val root = LayoutInflater.from(activity).inflate(R.layout.dialog_likes, null)
        val args = arguments
        // -1 marks missing arguments and is still passed on, since LikesView skips loading only
        // for a null id.
        var tid : Long = -1
        if (args != null) {
            tid = args.getLong("id", -1)
        }
        root?.findViewById<LikesView>(R.id.likes)?.tweetId = tid
        return AlertDialog.Builder(activity)
                .setView(root)
                .create()
    }
}

// Scrapes the ids of the users who liked the tweet from the favorited popup
fun getLikersIds(tweetId: Long) : List<Long>? {
    val request = Request.Builder().url("https://twitter.com/i/activity/favorited_popup?id=$tweetId").build()
    try {
        // execute blocks the calling thread, so this must run off the main thread, as LikesView
        // does on the io scheduler.
        val response = OkHttpClient().newCall(request).execute()
        if (response.isSuccessful) {
            val raw = response.body().string()
            val json = JSONObject(raw)
            val html = json.getString("htmlUsers")
            val doc = Jsoup.parse(html)
            if (doc != null) {
                val images = doc.getElementsByTag("img")
                if (images != null) {
                    // Values that do not parse as Long are dropped, so "123" gives 123 and "abc"
                    // is removed.
                    return images.map { it.attr("data-user-id") }
                            .map { it.toLongOrNull() }
                            .filterNotNull()
                }
            }
        }
    } catch (e : Exception) {
        Timber.e(e, "Cannot retrieve likers")
    }
    // A failed request, a non-success status or an exception all end here with null, which callers
    // treat like an empty list.
    return null
}
