// Stand-in for ExoPlayer r2's media sources, which no registry serves in this form. It is a stand-in:
// the sources only say what would be played; the stand-in player loads nothing.
package com.google.android.exoplayer2.source

import android.net.Uri
import android.os.Handler
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory

interface MediaSource

/**
 * Every constructor argument is dropped; ExoPlayer's source loads the uri with them.
 */
class ExtractorMediaSource(
    uri: Uri,
    dataSourceFactory: DefaultDataSourceFactory,
    extractorsFactory: DefaultExtractorsFactory,
    eventHandler: Handler?,
    eventListener: EventListener?
) : MediaSource {
    interface EventListener
}

class LoopingMediaSource(childSource: MediaSource) : MediaSource
