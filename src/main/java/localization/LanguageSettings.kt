/*
 * Holds one process-wide language code, AUTO's code until setLanguage; volatile for cross-thread
 * reads.
 */
package localization

import com.taptap.sdk.initializer.api.model.Language

class LanguageSettings {
    companion object {
        @Volatile
        private var code: String = Language.AUTO.code

        fun setLanguage(code: String) {
            this.code = code
        }
    }
}
