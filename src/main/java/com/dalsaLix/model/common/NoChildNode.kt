package com.dalsaLix.model.common

import com.chad.library.adapter.base.entity.node.BaseNode

/** A list node with no children. */
abstract class NoChildNode : BaseNode() {
    override val childNode: MutableList<BaseNode>? = null
}
