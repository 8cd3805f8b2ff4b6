/*
 * Wraps an Observable so that a progress dialog shows while it runs. The subscribe hook posts to
 * the UI thread to create the dialog, and the terminate and unsubscribe hooks post to dismiss it.
 * All three share the dialog field, so one instance tracks one dialog at a time.
 */
package c.l.a.a.e;

import android.app.Activity;
import android.app.ProgressDialog;

import rx.Observable;
import rx.functions.Action0;

/**
 * Shows a loading dialog on the activity from subscription until the request ends or is
 * unsubscribed. Without an activity the stream passes unchanged.
 */
public class LoadingHandler<T> implements Observable.Transformer<T, T> {

    private final Activity activity;
    /**
     * Touched only inside runOnUiThread runnables, so every read and write happens on the UI
     * thread.
     */
    private ProgressDialog dialog;

    public LoadingHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Observable<T> call(Observable<T> observable) {
        if (activity == null) {
            return observable;
        }
        Action0 dismiss = new Action0() {
            @Override
            public void call() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog = null;
                        }
                    }
                });
            }
        };
        // Dismiss runs on both terminate and unsubscribe; the second run finds dialog null and
        // does nothing.
        return observable.doOnSubscribe(new Action0() {
            @Override
            public void call() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog == null && !activity.isFinishing()) {
                            // The dialog is indeterminate and cancelable. It is skipped when the
                            // activity is finishing or a dialog is already showing.
                            dialog = ProgressDialog.show(activity, null, null, true, true);
                        }
                    }
                });
            }
        }).doOnTerminate(dismiss).doOnUnsubscribe(dismiss);
    }
}
