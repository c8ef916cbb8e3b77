/*
 * Glide stream loader that wraps each image URL in a new DmDataFetcher. All fetchers share one
 * client built per account, and the requested width and height are ignored.
 */
package it.tallarel.android.fenix2.messages

import com.bumptech.glide.load.model.stream.StreamModelLoader
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.data.model.Account

class DmImageLoader(account: Account) : StreamModelLoader<String> {

    private val client = FenixApp.api.twitterClient(account)

    override fun getResourceFetcher(model: String?, width: Int, height: Int): DmDataFetcher
            = DmDataFetcher(model, client)

}
