package gidapi

/**
 * The GID module's id binding; nothing reads an id from it.
 */
interface GidId
