/*
 * An AppLoginStrategy whose only setting is the action string ssologin.action.AUTHORIZE.
 */
package ssologin

import clientlogin.AppLoginStrategy

internal object SsoLoginStrategy : AppLoginStrategy("ssologin.action.AUTHORIZE")
