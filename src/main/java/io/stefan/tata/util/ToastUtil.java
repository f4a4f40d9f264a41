/*
 * Shows short toasts on the main thread in three styles: plain, centered, and a custom square
 * layout that can carry a "wrong" icon. Every public entry point fixes the duration to
 * LENGTH_SHORT and delegates to a private method that posts its work to a main-looper Handler, so
 * callers may be on any thread. Each style keeps one static Toast that is reused for later
 * messages, so a new message replaces the one on screen instead of queuing behind it. The three
 * Toast fields are shared state guarded by SYN_OBJ inside the posted tasks.
 */
package io.stefan.tata.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import io.stefan.tata.R;

public class ToastUtil {
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whatever thread called
     * the show method.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reused plain toast; created lazily on the first showMessage call and reset to null by
     * cancel().
     */
    private static Toast toastForDefault = null;
    /**
     * Reused toast with center gravity; gravity is set only once, at creation, and survives reuse.
     */
    private static Toast toastForCenter = null;
    /**
     * Reused square toast; cancel() does not clear it, so it persists once created.
     */
    private static Toast toastForSquare = null;
    /**
     * Lock for the three Toast fields inside the posted tasks.
     */
    private static final Object SYN_OBJ = new Object();

    public static void showCenterToast(Context context, CharSequence text) {
        showCenterMessage(context, text, Toast.LENGTH_SHORT);
    }

    public static void showCenterToast(Context context, int resId) {
        showCenterMessage(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, CharSequence text) {
        showMessage(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId) {
        showMessage(context, resId, Toast.LENGTH_SHORT);
    }

    /**
     * Runs directly on the calling thread, outside SYN_OBJ, and nulls the fields so the next show
     * creates a fresh Toast.
     */
    public static void cancel() {
        if (toastForCenter != null) {
            toastForCenter.cancel();
            toastForCenter = null;
        }

        if (toastForDefault != null) {
            toastForDefault.cancel();
            toastForDefault = null;
        }
    }

    private static void showMessage(final Context context, final CharSequence text,
                                    final int duration) {

        // The lookup and show happen later on the main thread, so text and duration are captured
        // as final values.
        handler.post(() -> {
            synchronized (SYN_OBJ) {
                // An existing toast only has its text and duration updated, which replaces what is
                // showing rather than stacking another toast.
                if (toastForDefault != null) {
                    toastForDefault.setText(text);
                    toastForDefault.setDuration(duration);
                } else {
                    // The application context is used so the long-lived static Toast does not hold
                    // on to the caller's context.
                    toastForDefault = Toast.makeText(context.getApplicationContext(),
                            text, duration);
                }

                toastForDefault.show();
            }
        });
    }

    private static void showMessage(final Context context, final int textId,
                                    final int duration) {

        handler.post(() -> {
            synchronized (SYN_OBJ) {
                if (toastForDefault != null) {
                    toastForDefault.setText(textId);
                    toastForDefault.setDuration(duration);
                } else {
                    toastForDefault = Toast.makeText(context.getApplicationContext(),
                            textId, duration);
                }

                toastForDefault.show();
            }
        });

    }

    private static void showCenterMessage(final Context context, final CharSequence text,
                                          final int duration) {

        handler.post(() -> {
            synchronized (SYN_OBJ) {
                if (toastForCenter != null) {
                    toastForCenter.setText(text);
                    toastForCenter.setDuration(duration);
                } else {
                    toastForCenter = Toast.makeText(context.getApplicationContext(),
                            text, duration);
                    // Center gravity is applied only here, so reused instances keep it without
                    // setting it again.
                    toastForCenter.setGravity(Gravity.CENTER, 0, 0);
                }

                toastForCenter.show();
            }
        });
    }

    private static void showCenterMessage(final Context context, final int textId,
                                          final int duration) {

        handler.post(() -> {
            synchronized (SYN_OBJ) {
                if (toastForCenter != null) {
                    toastForCenter.setText(textId);
                    toastForCenter.setDuration(duration);
                } else {
                    toastForCenter = Toast.makeText(context.getApplicationContext(),
                            textId, duration);
                    toastForCenter.setGravity(Gravity.CENTER, 0, 0);
                }

                toastForCenter.show();
            }
        });
    }

    public static void showSquareToast(Context context, CharSequence text) {
        showSquareMessage(context, text, Toast.LENGTH_SHORT, false);
    }

    public static void showSquareToast(Context context, int resId) {
        showSquareMessage(context, resId, Toast.LENGTH_SHORT, false);
    }

    public static void showWrongToast(Context context, CharSequence text) {
        showSquareMessage(context, text, Toast.LENGTH_SHORT, true);
    }

    public static void showWrongToast(Context context, int resId) {
        showSquareMessage(context, resId, Toast.LENGTH_SHORT, true);
    }


    private static void showSquareMessage(final Context context, final CharSequence text,
                                          final int duration, final boolean showWrong) {

        handler.post(() -> {
            synchronized (SYN_OBJ) {
                // The text is not updated on reuse; the freshly inflated view set below carries
                // the new text instead.
                if (toastForSquare != null) {
                    toastForSquare.setDuration(duration);
                } else {
                    // The text passed here only serves to create the instance, since its view is
                    // replaced before show.
                    toastForSquare = Toast.makeText(context.getApplicationContext(),
                            text, duration);
                    toastForSquare.setGravity(Gravity.CENTER, 0, 0);
                }
                // A new view is inflated on every call so the icon and text match this message.
                View view = inflateSquareView(context, text, showWrong);
                // With a null context the inflater returns null and nothing is shown; this is
                // reached only when the toast already exists, since creating it dereferences
                // context.
                if (view != null) {
                    toastForSquare.setView(view);
                    toastForSquare.show();
                }
            }
        });
    }

    private static void showSquareMessage(final Context context, final int textId,
                                          final int duration, final boolean showWrong) {
        handler.post(() -> {
            synchronized (SYN_OBJ) {
                if (toastForSquare != null) {
                    toastForSquare.setDuration(duration);
                } else {
                    toastForSquare = Toast.makeText(context.getApplicationContext(),
                            textId, duration);
                    toastForSquare.setGravity(Gravity.CENTER, 0, 0);
                }
                // Same flow as the CharSequence overload, with the text taken from a string
                // resource id.
                View view = inflateSquareView(context, textId, showWrong);
                if (view != null) {
                    toastForSquare.setView(view);
                    toastForSquare.show();
                }
            }
        });
    }

    @SuppressLint("InflateParams")
    private static View inflateSquareView(Context context, CharSequence text, boolean showWrong) {
        View view = null;
        if (context != null) {
            LayoutInflater inflater = LayoutInflater.from(context.getApplicationContext());
            // Inflated without a parent because the view is handed to the Toast, which is why the
            // InflateParams lint check is suppressed.
            view = inflater.inflate(R.layout.square_toast, null, false);
            // Without showWrong, the icon keeps whatever the layout defines.
            if (showWrong) {
                ImageView icon = view.findViewById(R.id.icon);
                icon.setImageResource(R.drawable.wrong_white);
            }
            // Text is set only if the layout has the text view, so a missing id leaves the view
            // without text rather than failing.
            TextView textView = view.findViewById(R.id.text);
            if (textView != null) {
                textView.setText(text);
            }
        }
        return view;
    }

    @SuppressLint("InflateParams")
    private static View inflateSquareView(Context context, int textId, boolean showWrong) {
        View view = null;
        if (context != null) {
            LayoutInflater inflater = LayoutInflater.from(context.getApplicationContext());
            // Mirrors the CharSequence overload; only the text source differs.
            view = inflater.inflate(R.layout.square_toast, null, false);
            if (showWrong) {
                ImageView icon = view.findViewById(R.id.icon);
                icon.setImageResource(R.drawable.wrong_white);
            }
            TextView textView = view.findViewById(R.id.text);
            if (textView != null) {
                textView.setText(textId);
            }
        }
        return view;
    }
}
