/*
 * Holds one GIF's thumbnail, original and downsampled image URLs.
 */
package it.tallarel.android.fenix2.compose

class GifResult(val thumb: String, val url: String, val downsized: String)
