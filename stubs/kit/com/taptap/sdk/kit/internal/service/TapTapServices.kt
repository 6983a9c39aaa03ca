// Stand-in for the maker's base library (not in this project): finds a module's service by name;
// the kit answers "TapTapKit" itself, other modules register theirs for ServiceLoader.
package com.taptap.sdk.kit.internal.service

import com.taptap.sdk.kit.internal.TapTapKit
import java.util.ServiceLoader

object TapTapServices {
    fun find(name: String): ITapTapService? {
        if (name == TapTapKit.serviceName) return TapTapKit
        return ServiceLoader.load(ITapTapService::class.java, this::class.java.classLoader)
            .firstOrNull { it.serviceName == name }
    }
}
