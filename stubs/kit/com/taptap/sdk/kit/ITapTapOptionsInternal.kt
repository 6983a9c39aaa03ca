// Stand-in for the maker's base library (not in this project): the options type that the kit
// hands to each module at init. Nothing here calls a member of it.
package com.taptap.sdk.kit

interface ITapTapOptionsInternal
