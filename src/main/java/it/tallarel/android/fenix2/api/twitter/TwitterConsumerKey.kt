/*
 * Holds the consumer key and secret used to sign OAuth requests.
 */
package it.tallarel.android.fenix2.api.twitter

data class TwitterConsumerKey(val key: String, val secret: String)
