package compliance.model

/**
 * Name and id number typed into the real-name dialog.
 */
class IdentityInfo(var name: String? = null, var id: String? = null)
