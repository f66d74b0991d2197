/*
 * String names for the compliance, db and gid modules.
 */
package modules

object ModuleName {
    const val COMPLIANCE = "compliance"
    const val DB = "db"
    const val GID = "gid"
}
