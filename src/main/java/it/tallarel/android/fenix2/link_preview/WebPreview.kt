/*
 * Holds one link's preview data; only the url is required, and every other field may be null.
 */
package it.tallarel.android.fenix2.link_preview

data class WebPreview(val url: String,
                      val title: String? = null,
                      val domain: String? = null,
                      val excerpt: String? = null,
                      val image: String? = null)
