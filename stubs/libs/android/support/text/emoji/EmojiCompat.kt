// Stand-in for the support library's EmojiCompat, which no registry serves. It is a stand-in: it
// holds no emoji font and process() hands the text back unchanged, so the device's emoji show.
package android.support.text.emoji

class EmojiCompat private constructor() {
    fun process(charSequence: CharSequence): CharSequence = charSequence

    abstract class Config {
        /**
         * This stub ignores replaceAll, while the library stores it.
         */
        fun setReplaceAll(replaceAll: Boolean): Config = this
    }

    companion object {
        private var instance: EmojiCompat? = null

        @JvmStatic
        fun init(config: Config): EmojiCompat = instance ?: EmojiCompat().also { instance = it }

        @JvmStatic
        fun get(): EmojiCompat = checkNotNull(instance) { "EmojiCompat is not initialized." }
    }
}
