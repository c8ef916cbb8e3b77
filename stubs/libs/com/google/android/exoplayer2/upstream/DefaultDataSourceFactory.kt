// Stand-in for ExoPlayer r2's upstream classes, which no registry serves in this form. It is a
// stand-in: the stand-in player reads no data, so nothing is measured or fetched.
package com.google.android.exoplayer2.upstream

import android.content.Context

class DefaultBandwidthMeter

/**
 * Has no createDataSource(), which ExoPlayer's factory has.
 */
class DefaultDataSourceFactory(context: Context, userAgent: String, listener: DefaultBandwidthMeter)
