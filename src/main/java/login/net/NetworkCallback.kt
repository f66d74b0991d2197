package login.net

import callback.LoginCallback

/** Base of the callbacks handed to NetworkClient. */
abstract class NetworkCallback<T> : LoginCallback<T>
