// Stand-in for the support library's BundledEmojiCompatConfig, which no registry serves. It is a
// stand-in: it bundles no emoji font (see the EmojiCompat stand-in).
package android.support.text.emoji.bundled

import android.content.Context
import android.support.text.emoji.EmojiCompat

/**
 * The context goes unused here, while the library loads its font through it.
 */
class BundledEmojiCompatConfig(context: Context) : EmojiCompat.Config()
