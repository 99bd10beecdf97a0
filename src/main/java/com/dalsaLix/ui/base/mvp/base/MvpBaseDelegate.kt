/*
 * The host calls onCreate once its content exists and onDetachedFromWindow when it goes; in
 * between, it routes dialogs, toasts and the loading spinner through this class. At most one
 * tracked dialog and one spinner are kept, and each is replaced on the next call.
 */
package com.dalsaLix.ui.base.mvp.base

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import com.dalsaLix.utils.extentions.delegate.ResettableLazyManager
import io.reactivex.disposables.Disposable
import moxy.MvpDelegate
import org.telegram.ui.ActionBar.AlertDialog
import org.telegram.ui.ActionBar.BaseFragment

/**
 * Drives the Moxy delegate of a sheet or screen ([view]): creates and attaches its presenters,
 * saves their tags, and on detach destroys them together with the view's dialogs and resettable
 * lazies.
 */
open class MvpBaseDelegate(private val view: Any) {

    /**
     * Created on first access rather than together with this object.
     */
    val mvpDelegate: MvpDelegate<Any> by lazy { MvpDelegate(view) }

    val resettableLazyManager = ResettableLazyManager()

    private var visibleDialog: Dialog? = null
    private var loadingDialog: AlertDialog? = null

    /**
     * Null for any host that is neither a Dialog nor a BaseFragment, in which case toasts and the
     * spinner are skipped. A fragment uses its parent activity when it has one.
     */
    private val context: Context?
        get() = when (view) {
            is Dialog -> view.context
            is BaseFragment -> view.parentActivity ?: view.context
            else -> null
        }

    fun onCreate(savedInstanceState: Bundle?) {
        mvpDelegate.onCreate(savedInstanceState)
        mvpDelegate.onAttach()
        onViewReady(savedInstanceState)
    }

    open fun onViewReady(savedInstanceState: Bundle?) = Unit

    fun showDialog(dialog: Dialog) {
        visibleDialog?.takeIf { it.isShowing }?.dismiss()
        visibleDialog = dialog
        dialog.show()
    }

    fun onSaveInstanceState(outState: Bundle?): Bundle {
        val bundle = outState ?: Bundle()
        mvpDelegate.onSaveInstanceState(bundle)
        return bundle
    }

    /**
     * The tracked dialog and the spinner are closed before the presenters detach, lose their view
     * and are destroyed. The resettable lazies are reset last.
     */
    fun onDetachedFromWindow() {
        visibleDialog?.takeIf { it.isShowing }?.dismiss()
        visibleDialog = null
        showLoadingDialog(false)
        mvpDelegate.onDetach()
        mvpDelegate.onDestroyView()
        mvpDelegate.onDestroy()
        resettableLazyManager.reset()
    }

    fun showToast(text: String) {
        context?.let { Toast.makeText(it, text, Toast.LENGTH_SHORT).show() }
    }

    /**
     * Every call first dismisses the current spinner, so showLoadingDialog(false) only hides it.
     * Cancelling a cancellable spinner disposes the passed subscription, if there is one.
     */
    fun showLoadingDialog(show: Boolean, cancellable: Boolean = false, disposable: Disposable? = null) {
        loadingDialog?.takeIf { it.isShowing }?.dismiss()
        loadingDialog = null
        if (!show) return
        val context = context ?: return
        loadingDialog = AlertDialog(context, AlertDialog.ALERT_TYPE_SPINNER).apply {
            setCanCancel(cancellable)
            setOnCancelListener { disposable?.dispose() }
            show()
        }
    }
}
