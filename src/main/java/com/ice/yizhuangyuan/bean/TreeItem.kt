/*
 * A mutable record whose constructor sets id, pid, name and sort_order, while level and the three
 * flags start at 0 or false for callers to change.
 */
package com.ice.yizhuangyuan.bean

class TreeItem {
    var id: Int = 0
    var pid: Int = 0
    var name: String? = null
    var isOpen = false
    var level: Int = 0
    var isVisible = false
    var isEnd: Boolean = false
    var sort_order: Int = 0

    constructor(id: Int, pid: Int, name: String?, sort_order: Int) {
        this.id = id
        this.pid = pid
        this.name = name
        this.sort_order = sort_order
    }
}
