/*
 * Runs a server request that may need the account's two-step password and retries it with a
 * password check whenever the server asks for one. The open overloads feed init, which builds the
 * request through a caller callback and sends it. PASSWORD_MISSING and the too-fresh errors fetch
 * the password settings, then either show a verification screen or explain why the action cannot
 * proceed. SRP_ID_INVALID rebuilds the check and retries. One RequestScope is shared across every
 * retry, so late callbacks do nothing and the cleanup runs at most once.
 */
package org.telegram.ui.Wallet;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.TwoStepVerificationActivity;
import org.telegram.ui.TwoStepVerificationSetupActivity;

/**
 * Declared abstract and holding only static members plus a private nested type, so it acts as a
 * namespace and is never instantiated here.
 */
public abstract class PasswordRequest {

    /**
     * Shorthand for the synchronous builder form: the verification screen is pushed as a full
     * fragment, the spinner is shown after a delay, and there is no cleanup runnable.
     */
    public static void open(int currentAccount, Utilities.CallbackReturn<TLRPC.InputCheckPasswordSRP, TLMethod<?>> onRequest, Utilities.Callback3<TLObject, TLRPC.TL_error, TLRPC.InputCheckPasswordSRP> onFinished) {
        open(currentAccount, onRequest, onFinished, false, true);
    }

    /**
     * onRequest receives the password check (null on the first attempt) and returns the request to
     * send. Returning null ends the flow without calling onFinished.
     */
    public static void open(int currentAccount, Utilities.CallbackReturn<TLRPC.InputCheckPasswordSRP, TLMethod<?>> onRequest, Utilities.Callback3<TLObject, TLRPC.TL_error, TLRPC.InputCheckPasswordSRP> onFinished, boolean asSheet, boolean showDelayed) {
        init(currentAccount, onRequest, null, null, null, onFinished, asSheet, showDelayed, new RequestScope(null));
    }

    /**
     * onRequest receives the password check and a callback it must call with the request, so the
     * request can be built asynchronously. Passing null to that callback dismisses the spinner and
     * closes the scope, which runs cleanup.
     */
    public static void open(int currentAccount, Utilities.Callback2<TLRPC.InputCheckPasswordSRP, Utilities.Callback<TLMethod<?>>> onRequest, Utilities.Callback3<TLObject, TLRPC.TL_error, TLRPC.InputCheckPasswordSRP> onFinished, boolean asSheet, boolean showDelayed, Runnable cleanup) {
        init(currentAccount, null, onRequest, null, null, onFinished, asSheet, showDelayed, new RequestScope(cleanup));
    }

    /**
     * Exactly one of onRequest and onRequestNew is non-null, as the open overloads pass them.
     * password is null on the first attempt and later holds the check from the verification
     * screen. activity is that screen, or null before one exists. The delegate and the SRP retry
     * call back in here with the same requestScope.
     */
    private static void init(int currentAccount, Utilities.CallbackReturn<TLRPC.InputCheckPasswordSRP, TLMethod<?>> onRequest, Utilities.Callback2<TLRPC.InputCheckPasswordSRP, Utilities.Callback<TLMethod<?>>> onRequestNew, final TLRPC.InputCheckPasswordSRP password, final TwoStepVerificationActivity activity, Utilities.Callback3<TLObject, TLRPC.TL_error, TLRPC.InputCheckPasswordSRP> onFinished, boolean asSheet, boolean showDelayed, RequestScope requestScope) {
        // A retry that arrives after the scope closed, for example once the user left the password
        // screen, must not send again.
        if (requestScope.finished) return;
        BaseFragment lastFragment = LaunchActivity.getSafeLastFragment();
        // Without a visible fragment there is nowhere to show dialogs. The scope is closed so
        // cleanup still runs, and onFinished is never called.
        if (lastFragment == null || lastFragment.getContext() == null) {
            requestScope.close();
            return;
        }
        Activity activity2 = lastFragment.getParentActivity();
        TLRPC.User user = UserConfig.getInstance(currentAccount).getCurrentUser();
        // A missing parent activity or logged-in user ends the flow the same way: cleanup runs,
        // onFinished does not.
        if (activity2 == null || user == null) {
            requestScope.close();
            return;
        }

        // A fresh spinner is created for each attempt, including retries re-entered from the
        // verification screen.
        AlertDialog progressDialog = new AlertDialog(lastFragment.getContext(), AlertDialog.ALERT_TYPE_SPINNER);
        // When showDelayed is false, the dialog is created but never shown. The dismiss calls
        // below still run.
        if (showDelayed) {
            progressDialog.showDelayed(250);
        }

        // send is the single exit point for both builder styles; whatever request they produce
        // goes through here.
        Utilities.Callback<TLMethod<?>> send = req -> {
            if (requestScope.finished || req == null) {
                progressDialog.dismiss();
                requestScope.close();
                return;
            }
            // The executor hands the response to the UI thread, so the scope flags are read and
            // written from the UI thread.
            ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (response, error) -> {
                progressDialog.dismiss();
                // The spinner is dismissed before the finished check, so it cannot stay on screen
                // after the flow was closed elsewhere.
                if (requestScope.finished) return;
                if (error != null) {
                    // These three errors are all handled by fetching the current password settings
                    // with account.getPassword instead of reporting the error to onFinished.
                    if ("PASSWORD_MISSING".equals(error.text) || error.text.startsWith("PASSWORD_TOO_FRESH_") || error.text.startsWith("SESSION_TOO_FRESH_")) {
                        // On a retry, the verification screen's own progress indicator is hidden
                        // before the follow-up request.
                        if (activity != null) {
                            activity.needHideProgress();
                        }
                        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(new TL_account.getPassword(), AndroidUtilities::runOnUIThread, (response2, error2) -> {
                            if (requestScope.finished) return;
                            // When the settings arrive, a verification fragment is created. Its
                            // type-1 delegate re-enters init with the entered password and this
                            // fragment, so the next attempt can hide that fragment's progress and
                            // finish it.
                            if (error2 == null) {
                                final TwoStepVerificationActivity fragment = requestScope.passwordFragment();
                                fragment.setCurrentAccount(currentAccount);
                                fragment.setDelegate(1, newPassword -> {
                                    init(currentAccount, onRequest, onRequestNew, newPassword, fragment, onFinished, asSheet, showDelayed, requestScope);
                                });
                                fragment.setPassword(response2);
                                // The top fragment is looked up again because the stack may have
                                // changed while getPassword was in flight.
                                BaseFragment lastFragment2 = LaunchActivity.getSafeLastFragment();
                                if (lastFragment2 == null || lastFragment2.getContext() == null) {
                                    requestScope.close();
                                    return;
                                }
                                // As a sheet, the screen slides in from the left with nested
                                // scrolling disabled; otherwise it is pushed onto the fragment
                                // stack.
                                if (asSheet) {
                                    BaseFragment.BottomSheetParams bottomSheetParams = new BaseFragment.BottomSheetParams();
                                    bottomSheetParams.transitionFromLeft = true;
                                    bottomSheetParams.allowNestedScroll = false;
                                    lastFragment2.showAsSheet(fragment, bottomSheetParams);
                                } else {
                                    lastFragment2.presentFragment(fragment);
                                }
                            } else {
                                // If getPassword fails, the scope is closed before the alert is
                                // built, so cleanup runs and onFinished is never called on this
                                // path.
                                requestScope.close();
                                // The alert holds a title, an intro paragraph, and two bullet
                                // rows. It ends with either a set-password button or a third
                                // paragraph, depending on the original error.
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity2);
                                builder.setTitle(LocaleController.getString(R.string.EditAdminTransferAlertTitle));

                                LinearLayout linearLayout = new LinearLayout(activity2);
                                linearLayout.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(2), AndroidUtilities.dp(24), 0);
                                linearLayout.setOrientation(LinearLayout.VERTICAL);
                                builder.setView(linearLayout);

                                TextView messageTextView = new TextView(activity2);
                                messageTextView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
                                messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                                messageTextView.setGravity(Gravity.TOP | (LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT));
                                messageTextView.setText(AndroidUtilities.replaceTags(LocaleController.getString(R.string.WithdrawChannelAlertText)));
                                linearLayout.addView(messageTextView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

                                LinearLayout linearLayoutInviteContainer = new LinearLayout(activity2);
                                linearLayoutInviteContainer.setOrientation(LinearLayout.HORIZONTAL);
                                linearLayout.addView(linearLayoutInviteContainer, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 11, 0, 0));

                                // Each bullet is a tinted circle image beside a text line, padded
                                // 11dp on the side facing the text.
                                ImageView imageView1 = new ImageView(activity2);
                                imageView1.setImageResource(R.drawable.list_circle);
                                imageView1.setPadding(LocaleController.isRTL ? AndroidUtilities.dp(11) : 0, AndroidUtilities.dp(9), LocaleController.isRTL ? 0 : AndroidUtilities.dp(11), 0);
                                imageView1.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_dialogTextBlack), PorterDuff.Mode.MULTIPLY));

                                TextView textView1 = new TextView(activity2);
                                textView1.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
                                textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                                textView1.setGravity(Gravity.TOP | (LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT));
                                textView1.setText(AndroidUtilities.replaceTags(LocaleController.getString(R.string.EditAdminTransferAlertText1)));

                                // In right-to-left layouts, the text is added first and the bullet
                                // is pinned right, so the bullet stays on the leading side.
                                if (LocaleController.isRTL) {
                                    linearLayoutInviteContainer.addView(textView1, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
                                    linearLayoutInviteContainer.addView(imageView1, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT));
                                } else {
                                    linearLayoutInviteContainer.addView(imageView1, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
                                    linearLayoutInviteContainer.addView(textView1, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
                                }

                                linearLayoutInviteContainer = new LinearLayout(activity2);
                                linearLayoutInviteContainer.setOrientation(LinearLayout.HORIZONTAL);
                                linearLayout.addView(linearLayoutInviteContainer, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 11, 0, 0));

                                imageView1 = new ImageView(activity2);
                                imageView1.setImageResource(R.drawable.list_circle);
                                imageView1.setPadding(LocaleController.isRTL ? AndroidUtilities.dp(11) : 0, AndroidUtilities.dp(9), LocaleController.isRTL ? 0 : AndroidUtilities.dp(11), 0);
                                imageView1.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_dialogTextBlack), PorterDuff.Mode.MULTIPLY));

                                textView1 = new TextView(activity2);
                                textView1.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
                                textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                                textView1.setGravity(Gravity.TOP | (LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT));
                                textView1.setText(AndroidUtilities.replaceTags(LocaleController.getString(R.string.EditAdminTransferAlertText2)));

                                if (LocaleController.isRTL) {
                                    linearLayoutInviteContainer.addView(textView1, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
                                    linearLayoutInviteContainer.addView(imageView1, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT));
                                } else {
                                    linearLayoutInviteContainer.addView(imageView1, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
                                    linearLayoutInviteContainer.addView(textView1, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
                                }

                                // Only PASSWORD_MISSING offers to open the password setup screen.
                                // The too-fresh errors get the third paragraph and a single OK
                                // button instead.
                                if ("PASSWORD_MISSING".equals(error.text)) {
                                    builder.setPositiveButton(LocaleController.getString(R.string.EditAdminTransferSetPassword), (dialog, which) -> lastFragment.presentFragment(new TwoStepVerificationSetupActivity(6, null)));
                                    builder.setNegativeButton(LocaleController.getString(R.string.Cancel), null);
                                } else {
                                    messageTextView = new TextView(activity2);
                                    messageTextView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
                                    messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                                    messageTextView.setGravity(Gravity.TOP | (LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT));
                                    messageTextView.setText(LocaleController.getString(R.string.EditAdminTransferAlertText3));
                                    linearLayout.addView(messageTextView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 11, 0, 0));
                                    builder.setNegativeButton(LocaleController.getString(R.string.OK), null);
                                }
                                // The dialog is shown on the verification screen if one is open;
                                // otherwise on the fragment captured when this attempt started.
                                if (activity != null) {
                                    activity.showDialog(builder.create());
                                } else {
                                    lastFragment.showDialog(builder.create());
                                }
                            }
                        }, 8);
                        return;
                    } else if ("SRP_ID_INVALID".equals(error.text)) {
                        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(new TL_account.getPassword(), AndroidUtilities::runOnUIThread, (password1, error21) -> {
                            if (requestScope.finished) return;
                            if (error21 == null) {
                                final TwoStepVerificationActivity fragment;
                                // On a first attempt there is no verification screen yet. One is
                                // created with the same re-entering delegate and presented once
                                // preload completes, while the rebuilt check below is sent
                                // straight away.
                                if (activity == null) {
                                    fragment = requestScope.passwordFragment();
                                    fragment.setCurrentAccount(currentAccount);
                                    fragment.setDelegate(1, newPassword -> init(
                                            currentAccount, onRequest, onRequestNew, newPassword, fragment, onFinished, asSheet, showDelayed, requestScope
                                    ));
                                    // The preload callback runs later, so it checks the scope
                                    // again and finds the current top fragment before presenting.
                                    fragment.preload(() -> {
                                        BaseFragment lastFragment2 = LaunchActivity.getSafeLastFragment();
                                        if (requestScope.finished) return;
                                        if (lastFragment2 == null) {
                                            requestScope.close();
                                            return;
                                        }
                                        if (asSheet) {
                                            BaseFragment.BottomSheetParams bottomSheetParams = new BaseFragment.BottomSheetParams();
                                            bottomSheetParams.transitionFromLeft = true;
                                            bottomSheetParams.allowNestedScroll = false;
                                            lastFragment2.showAsSheet(fragment, bottomSheetParams);
                                        } else {
                                            lastFragment2.presentFragment(fragment);
                                        }
                                    });
                                } else {
                                    // On a retry, the screen already showing is reused rather than
                                    // opening a second one.
                                    fragment = activity;
                                }
                                // The fresh settings go onto the fragment and through
                                // initPasswordNewAlgo before getNewSrpPassword is asked for the
                                // rebuilt check.
                                fragment.setCurrentPasswordInfo(null, password1);
                                TwoStepVerificationActivity.initPasswordNewAlgo(password1);
                                TLRPC.InputCheckPasswordSRP srpPassword = fragment.getNewSrpPassword();
                                // Re-entering init starts a new attempt with its own spinner but
                                // the same scope, so a later close still ends every pending
                                // branch.
                                init(currentAccount, onRequest, onRequestNew, srpPassword, fragment, onFinished, asSheet, showDelayed, requestScope);
                            } else {
                                // If the settings cannot be fetched, the flow ends with cleanup
                                // only; onFinished is not called.
                                requestScope.close();
                            }
                        }, 8);
                        return;
                    }
                }
                // Success and every unhandled error land here. delivering is set first, because
                // finishing the verification screen destroys it, and its override would otherwise
                // close the scope and run cleanup before onFinished.
                requestScope.delivering = true;
                try {
                    if (activity != null) {
                        activity.needHideProgress();
                        activity.finishFragment();
                    }
                    // password is the check that produced this response, or null if the request
                    // succeeded or failed without one.
                    onFinished.run(response, error, password);
                } finally {
                    // The finally closes the scope even if onFinished throws. Any further retry or
                    // callback then returns early.
                    requestScope.close();
                }
            });
        };
        // The first attempt passes the incoming password, which is null for every open overload.
        if (onRequest != null) {
            send.run(onRequest.run(password));
        } else if (onRequestNew != null) {
            onRequestNew.run(password, send);
        }
    }

    /**
     * One instance exists per open call. It is shared by every retry, every pending callback, and
     * every verification fragment it creates.
     */
    private static final class RequestScope {
        /**
         * Once true, every pending response, preload and re-entry returns without doing anything.
         */
        boolean finished;
        /**
         * True only while the final result is being delivered. It stops fragment destruction from
         * closing the scope mid-delivery.
         */
        boolean delivering;
        /**
         * Null for the overloads that take no cleanup.
         */
        final Runnable cleanup;

        RequestScope(Runnable cleanup) {
            this.cleanup = cleanup;
        }

        /**
         * Idempotent: the first call sets finished and runs cleanup; later calls do nothing. For
         * example, a destroyed fragment followed by a late response runs cleanup only once.
         */
        void close() {
            if (!finished) {
                finished = true;
                if (cleanup != null) {
                    cleanup.run();
                }
            }
        }

        /**
         * Leaving the verification screen closes the scope, so pending callbacks stop and the
         * caller's cleanup runs. This happens only when a cleanup exists; without one, destroying
         * the screen leaves finished false. During delivery it is skipped because the finally
         * block closes the scope instead.
         */
        TwoStepVerificationActivity passwordFragment() {
            return new TwoStepVerificationActivity() {
                @Override
                public void onFragmentDestroy() {
                    RequestScope scope = RequestScope.this;
                    if (scope.cleanup != null && !scope.delivering) {
                        scope.close();
                    }
                    super.onFragmentDestroy();
                }
            };
        }
    }
}
