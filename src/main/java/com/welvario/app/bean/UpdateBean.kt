/*
 * Holds update metadata; isForce reads forceUpdate, so only 1 counts as forced, e.g. 2 gives
 * false.
 */
package com.welvario.app.bean

class UpdateBean(
        var plateformType: String,
        var recentVersion: String,
        var minCompatibleVersion: String,
        var packageUrl: String,
        var updateContent: String,
        var forceUpdate: Int
) {
    /**
     * 是否需要强制更新，true：强制
     */
    val isForce: Boolean
        get() = forceUpdate == 1
}
