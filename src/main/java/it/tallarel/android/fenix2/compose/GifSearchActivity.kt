/*
 * Lets the user pick a GIF and returns its original URL to the caller as the result Intent's data.
 * On creation it loads trending GIFs, and each submitted query loads matching ones. Both paths
 * call getGifs, which makes a blocking HTTP request and parses the JSON, on the RxJava io
 * scheduler. The list then goes to the GifAdapter on the main thread. contentAnimator shows child
 * 0 while a search is loading and child 1 once results are set.
 */
package it.tallarel.android.fenix2.compose

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.SearchView
import android.view.MenuItem
import com.bumptech.glide.Glide
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.fenix2.widget.MediaGridDecorator
import java.io.IOException
import java.net.URLEncoder
import kotlinx.android.synthetic.main.activity_gif_search.*
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class GifSearchActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    applyCurrentTheme()
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_gif_search)

    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)

    /* Set the LayoutManager that this RecyclerView will use */
    val layoutManager = GridLayoutManager(this, 2)
    list.layoutManager = layoutManager
    list.addItemDecoration(MediaGridDecorator(this))
    // Clears a recycled row's Glide load, so a slow request for an earlier GIF cannot paint into a
    // reused cell.
    list.setRecyclerListener { holder -> Glide.clear(holder.itemView) }
    /* Set the adapter */
    val adapter = GifAdapter()
    list.adapter = adapter
    // A tap returns the original-size URL, not the thumbnail or downsampled one, as RESULT_OK data
    // and closes the screen.
    adapter.onItemClick = { gif, _ ->
      val data = Intent()
      data.data = Uri.parse(gif.url)
      setResult(Activity.RESULT_OK, data)
      finish()
    }
    // defer runs the network call only on subscription, so subscribeOn moves it to the io
    // scheduler instead of blocking onCreate on the main thread.
    Observable
        .defer {
          // IO and JSON failures become an empty list, so the subscriber still runs and shows an
          // empty grid instead of the stream ending in an error.
          val trendingGifs = try {
            trending()
          } catch (e: IOException) {
            Timber.e(e, "Cannot get trending gifs")
            emptyList<GifResult>()
          } catch (e: JSONException) {
            Timber.e(e, "Cannot get trending gifs")
            emptyList<GifResult>()
          }
          Observable.just(trendingGifs)
        }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe {
          adapter.set(it)
          contentAnimator.displayedChild = 1
        }

    searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
      override fun onQueryTextSubmit(query: String?): Boolean {
        if (query != null) {
          // Switches back to child 0 before each search; when results arrive they replace the
          // adapter's whole list.
          contentAnimator.displayedChild = 0
          Observable
              .defer {
                val gifs = try {
                  search(query)
                } catch (e: IOException) {
                  Timber.e(e, "Cannot get trending gifs")
                  emptyList<GifResult>()
                } catch (e: JSONException) {
                  Timber.e(e, "Cannot get trending gifs")
                  emptyList<GifResult>()
                }
                Observable.just(gifs)
              }
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe {
                adapter.set(it)
                contentAnimator.displayedChild = 1
              }
        }
        // Returning true tells the SearchView the submit has been handled.
        return true
      }

      // Returning false leaves text changes to the SearchView, so searching happens only on
      // submit.
      override fun onQueryTextChange(newText: String?) = false

    })
  }


  private fun trending(): List<GifResult> {
    // Trending asks for at most 30 results, while search asks for 70.
    val url = "https://api.giphy.com/v1/gifs/trending?api_key=$API_KEY&limit=30"
    return getGifs(url)
  }

  internal fun search(query: String): List<GifResult> {
    // The query is URL-encoded as UTF-8 so spaces and symbols survive in the q parameter, e.g.
    // "cat dog" becomes cat+dog.
    val url = "https://api.giphy.com/v1/gifs/search?api_key=$API_KEY&limit=70&q=${URLEncoder
        .encode(query, "UTF-8")}"
    return getGifs(url)
  }

  private fun getGifs(url: String): List<GifResult> {
    // A new client is built for every call and executes synchronously, so this must run off the
    // main thread.
    val client = OkHttpClient()
    val request = Request.Builder().url(url).build()
    val response = client.newCall(request).execute()
    val string = response.body().string()
    val responseJson = JSONObject(string)
    // Expects a top-level data array; a missing key, or a missing image rendition in any entry,
    // throws JSONException, which the callers turn into an empty list.
    val dataArray = responseJson.getJSONArray("data")
    val result = mutableListOf<GifResult>()
    // When the array has no entries, 0..-1 is an empty range, so an empty list is returned.
    for (i in 0..dataArray.length() - 1) {
      val images = dataArray.getJSONObject(i).getJSONObject("images")
      val thumb = images.getJSONObject("fixed_height_still").getString("url")
      val uri = images.getJSONObject("original").getString("url")
      val downsized = images.getJSONObject("fixed_height_downsampled").getString("url")
      result += GifResult(thumb, uri, downsized)
    }
    return result
  }

  override fun onOptionsItemSelected(item: MenuItem?): Boolean {
    // The toolbar's up arrow, enabled in onCreate, finishes without calling setResult.
    return when (item?.itemId) {
      android.R.id.home -> {
        finish()
        true
      }
      else -> return super.onOptionsItemSelected(item)
    }
  }

  companion object {
    private const val API_KEY = "YOUR_GIPHY_API_KEY"
  }
}
