/*
 * Module options that carry a module name on top of ITapTapOptionsInternal.
 */
package com.taptap.sdk.core

import com.taptap.sdk.kit.ITapTapOptionsInternal

/**
 * Options of one SDK module, named by the module they belong to.
 */
interface TapTapSdkBaseOptions : ITapTapOptionsInternal {
    val moduleName: String
}
