// Stand-in for ExoPlayer r2's track selection, which no registry serves in this form. It is a
// stand-in: the stand-in player has no tracks to select.
package com.google.android.exoplayer2.trackselection

import android.os.Handler
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter

class AdaptiveVideoTrackSelection {
    class Factory(bandwidthMeter: DefaultBandwidthMeter)
}

/**
 * Both arguments are ignored; ExoPlayer's selector chooses tracks with them.
 */
class DefaultTrackSelector(eventHandler: Handler, adaptiveVideoTrackSelectionFactory: AdaptiveVideoTrackSelection.Factory)
