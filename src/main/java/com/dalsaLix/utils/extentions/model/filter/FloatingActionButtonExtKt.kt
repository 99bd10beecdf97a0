/*
 * Maps each floating action button type to its icon in two sizes and sets that drawable on an
 * RLottieImageView. bindBig and bindMini list the same types in the same order, so a new type
 * needs a branch in both, each pointing at the matching size of drawable.
 */
package com.dalsaLix.utils.extentions.model.filter

import com.dalsaLix.fork.enums.FloatingActionButtonType

import org.telegram.messenger.R
import org.telegram.ui.Components.RLottieImageView

/**
 * Sets the full-size icon; the view is nullable here and every branch uses a safe call, so a null
 * view makes the call do nothing.
 */
fun FloatingActionButtonType.bindBig(view: RLottieImageView?) {
    when (this) {
        FloatingActionButtonType.CREATE_CHAT -> view?.setImageResource(R.drawable.filled_fab_compose_32)
        // BOOKMARKS reuses the drawer's bookmark drawable rather than a fab-specific one.
        FloatingActionButtonType.BOOKMARKS -> view?.setImageResource(R.drawable.fork_drawer_bookmarks)
        FloatingActionButtonType.ARCHIVE -> view?.setImageResource(R.drawable.fork_fab_archive)
        FloatingActionButtonType.CLOUD -> view?.setImageResource(R.drawable.fork_fab_cloud)
        FloatingActionButtonType.MARK_ALL_READ -> view?.setImageResource(R.drawable.fork_fab_mark_all_read)
        FloatingActionButtonType.WALLET -> view?.setImageResource(R.drawable.fork_fab_wallet)
        FloatingActionButtonType.CONTACTS -> view?.setImageResource(R.drawable.fork_fab_contacts)
        FloatingActionButtonType.MUSIC -> view?.setImageResource(R.drawable.fork_fab_music)
        FloatingActionButtonType.ALBUMS -> view?.setImageResource(R.drawable.fork_fab_albums)
        // CREATE_ALBUM uses the same plain add drawable in both sizes.
        FloatingActionButtonType.CREATE_ALBUM -> view?.setImageResource(R.drawable.msg_add)
        FloatingActionButtonType.MINI_APPS -> view?.setImageResource(R.drawable.fork_fab_miniapps_icon)
        FloatingActionButtonType.TODO -> view?.setImageResource(R.drawable.fork_fab_todo_icon)
        FloatingActionButtonType.AI_CHAT -> view?.setImageResource(R.drawable.fork_fab_ai)
    }
}

/**
 * Sets the mini icon; unlike bindBig the view must be non-null.
 */
fun FloatingActionButtonType.bindMini(view: RLottieImageView) {
    when (this) {
        FloatingActionButtonType.CREATE_CHAT -> view.setImageResource(R.drawable.fork_mini_fab_compose)
        FloatingActionButtonType.BOOKMARKS -> view.setImageResource(R.drawable.fork_mini_fab_bookmarks)
        FloatingActionButtonType.ARCHIVE -> view.setImageResource(R.drawable.fork_mini_fab_archive)
        FloatingActionButtonType.CLOUD -> view.setImageResource(R.drawable.fork_mini_fab_cloud)
        FloatingActionButtonType.MARK_ALL_READ -> view.setImageResource(R.drawable.fork_mini_fab_mark_all_read)
        FloatingActionButtonType.WALLET -> view.setImageResource(R.drawable.fork_mini_fab_wallet)
        FloatingActionButtonType.CONTACTS -> view.setImageResource(R.drawable.fork_mini_fab_contacts)
        FloatingActionButtonType.MUSIC -> view.setImageResource(R.drawable.fork_mini_fab_music)
        FloatingActionButtonType.ALBUMS -> view.setImageResource(R.drawable.fork_mini_fab_albums)
        FloatingActionButtonType.CREATE_ALBUM -> view.setImageResource(R.drawable.msg_add)
        FloatingActionButtonType.MINI_APPS -> view.setImageResource(R.drawable.fork_fab_miniapps_icon_mini)
        FloatingActionButtonType.TODO -> view.setImageResource(R.drawable.fork_fab_todo_icon_mini)
        FloatingActionButtonType.AI_CHAT -> view.setImageResource(R.drawable.fork_mini_fab_ai)
    }
}
