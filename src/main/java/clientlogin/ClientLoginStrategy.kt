/*
 * Delegates login to any installed app answering the client-login authorize action.
 */
package clientlogin

internal class ClientLoginStrategy : AppLoginStrategy("clientlogin.action.AUTHORIZE")
