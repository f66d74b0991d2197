/*
 * Gives the GidId binding an implementation that adds no members.
 */
package gidimpl

import gidapi.GidId

class GidIdProvider : GidId
