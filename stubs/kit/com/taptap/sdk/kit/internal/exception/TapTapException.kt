// Stand-in for the maker's base library (not in this project): the error handed to callbacks.
package com.taptap.sdk.kit.internal.exception

class TapTapException(message: String?) : Exception(message)
