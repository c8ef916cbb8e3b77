// Stand-in for ExoPlayer r2's DefaultExtractorsFactory, which no registry serves in this form. It is a
// stand-in: the stand-in player extracts nothing.
package com.google.android.exoplayer2.extractor

/**
 * Has no createExtractors(), which ExoPlayer's class of this name provides.
 */
class DefaultExtractorsFactory
