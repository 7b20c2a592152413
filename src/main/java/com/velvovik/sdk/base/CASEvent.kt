package com.velvovik.sdk.base

/** Listeners in the order added, walked from [root] through each node's next. */
class CASEvent {

    class Node(val value: Any) {
        @Volatile
        var next: Node? = null
    }

    @Volatile
    var root: Node? = null
        private set

    @Synchronized
    fun add(listener: Any) {
        var last = root
        if (last == null) {
            root = Node(listener)
            return
        }
        while (last!!.next != null) last = last.next
        last.next = Node(listener)
    }

    /**
     * Not locked; a walk already under way goes on from its current node.
     */
    fun clear() {
        root = null
    }
}
