/*
 * Holds a context and a guide document, and suspends on cachedGuide to get the guide's File.
 */
package ch.gilde.app

import android.content.Context
import java.io.File

class CachedGuideLoader(
    private val context: Context,
    private val document: GuideDocument,
) {
    suspend fun load(): File = cachedGuide(context, document)
}
