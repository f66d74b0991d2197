package compliance

/** The user whose values a KeyValueStore call reads or writes. */
class UserScope(val userId: String) {
    companion object {
        fun current() = of(TapComplianceInternal.userIdentity)

        fun of(userId: String) = UserScope(userId)
    }
}
