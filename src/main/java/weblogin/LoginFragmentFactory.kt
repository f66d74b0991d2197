/*
 * Creates a new WebLoginFragment on each call.
 */
package weblogin

import android.app.Fragment

class LoginFragmentFactory {
    fun createFragment(): Fragment = WebLoginFragment()
}
