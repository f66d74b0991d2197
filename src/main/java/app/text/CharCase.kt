/*
 * Title-cases one character, including characters whose upper case expands to several.
 */
package app.text

import java.util.Locale

fun Char.titlecase(): String {
    val uppercase = toString().uppercase(Locale.ROOT)
    // For example, 'ß' upper-cases to "SS" and returns "Ss".
    if (uppercase.length > 1) {
        // 'ŉ' keeps its full upper-case form; others become first letter plus lower-case rest
        return if (this == '\u0149') uppercase else uppercase[0] + uppercase.substring(1).lowercase(Locale.ROOT)
    }
    return Character.toTitleCase(this).toString()
}
