package it.tallarel.android.fenix2.messages

import com.bumptech.glide.Priority
import com.bumptech.glide.load.data.DataFetcher
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import java.io.InputStream

/**
 * The URL doubles as the cache id; a null URL yields no stream.
 */
class DmDataFetcher(private val url: String?, private val client: TwitterClient) : DataFetcher<InputStream?> {
        private var stream: InputStream? = null

        // Glide calls this once it has decoded the stream, which is closed here to free its
        // connection.
        override fun cleanup() {
            stream?.close()
        }

        override fun getId(): String? {
            return url
        }

        override fun cancel() {
        }

        override fun loadData(priority: Priority?): InputStream? {
            stream = if(url != null) client.getDMImageAsStream(url) else null
            return stream
        }

}
