/*
 * Opens a URL entity's resolved URL, in a Chrome Custom Tab when that setting is on, otherwise
 * through launchUrl.
 */
package it.tallarel.android.fenix2.tweet.entities

import android.content.Context
import android.net.Uri
import android.support.customtabs.CustomTabsIntent

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.tweet.entities.display.UrlEntity
import it.tallarel.android.fenix2.util.getColor as getAttrColor
import it.tallarel.android.fenix2.util.launchUrl

internal class UrlRoute(private val urlEntity: UrlEntity) : DisplayEntityRoute() {
    override fun run(context: Context) {
        if (FenixApp.settings.useChromeCustomTabs) {
            // The toolbar color comes from the colorPrimary theme attribute of the calling
            // context; getAttrColor is an import alias because Context's own getColor member would
            // otherwise win over an extension of that name.
            val customTabsIntent = CustomTabsIntent.Builder()
                .setToolbarColor(context.getAttrColor(R.attr.colorPrimary))
                .addDefaultShareMenuItem()
                .build()
            customTabsIntent.launchUrl(context, Uri.parse(urlEntity.resolvedUrl))
        } else {
            context.launchUrl(urlEntity.resolvedUrl)
        }
    }

}
