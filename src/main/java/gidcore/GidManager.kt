package gidcore

import modules.SdkComponent

/**
 * The GID module's component; it has nothing to set up at start-up.
 */
class GidManager : SdkComponent
