/*
 * Delegates login to any installed app answering the cloud-login authorize action.
 */
package cloudlogin

import clientlogin.AppLoginStrategy

internal class CloudLoginStrategy : AppLoginStrategy("cloudlogin.action.AUTHORIZE")
