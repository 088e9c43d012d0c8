package com.zenterel.medilink;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.RequestQueue;
import com.zenterel.medilink.adapter.MergeRecyclerAdapter;
import com.zenterel.medilink.adapter.TitleArrayAdapter;
import com.zenterel.medilink.adapter.TitleSingleViewAdapter;
import com.zenterel.medilink.fragment.MLBookshelfFragment;
import com.zenterel.medilink.fragment.MLBookshelfInnerFragment;
import com.zenterel.medilink.fragment.MLGraphFragment;
import com.zenterel.medilink.fragment.MLMyPageInnerFragment;
import com.zenterel.medilink.models.BookShelfItem;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import medilink.server.MedilinkServer;

/** The user's hand on the bookshelf page: pull to refresh, what the list shows, a tap on a title. */
public final class BookshelfHost {

    private BookshelfHost() {
    }

    /**
     * AppHost.startSignedIn for a test that may not be the first of its JVM. Each test is a new app
     * process, but statics outlive the previous test: WorkManager's instance (AppHost initialises it
     * again), the app's singleton fragments, still attached to an earlier test's screens, and the
     * snackbar queue, whose snackbar on an earlier test's screen would hold back every new one. And the
     * test machine is one device: the app keeps its device key in its preferences, which each test
     * starts without, while the server stand-in counts every new key against the user's device limit
     * (two); the device is the one already registered, if any.
     */
    public static ActivityController<MLMainActivity> startSignedIn() throws Exception {
        return startSignedIn(AppHost.USER, AppHost.PASSWORD);
    }

    public static ActivityController<MLMainActivity> startSignedIn(String user, String password) throws Exception {
        List<MedilinkServer.Device> known = AppHost.server().devices(user);
        RuntimeEnvironment.getApplication().getSharedPreferences("pref_login", Context.MODE_PRIVATE).edit()
                .putString("uuid_device_key", known.isEmpty() ? UUID.randomUUID().toString() : known.get(0).key()).commit();
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        ReflectionHelpers.setStaticField(MLBookshelfFragment.class, "instance", null);
        ReflectionHelpers.setStaticField(MLGraphFragment.class, "instance", null);
        ReflectionHelpers.setStaticField(MLMyPageInnerFragment.class, "instance", null);
        MLBookshelfInnerFragment.instance1 = null;
        return AppHost.startSignedIn(user, password);
    }

    /**
     * Pulls the bookshelf list down and lets go, as a finger would. The layout moves its spinner in
     * and out with view animations whose end (View.onAnimationEnd, called while drawing) starts the
     * refresh or resets the layout; Robolectric does not draw, so those ends are called here as the
     * renderer would.
     */
    public static void pullToRefresh() throws Exception {
        // the answers still on their way would stop the spinner (each sync's last answer does)
        waitForRequests();
        SwipeRefreshLayout swipe = MLBookshelfInnerFragment.instance1.swipeContainer;
        endSpinnerAnimation(swipe);
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 400; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, 400, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        if (!swipe.isRefreshing()) {
            throw new AssertionError("the pull did not start the spinner");
        }
        endSpinnerAnimation(swipe);
    }

    private static void endSpinnerAnimation(SwipeRefreshLayout swipe) throws Exception {
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i) instanceof ImageView) { // the spinner, a view of the layout's own
                animationEnd.invoke(swipe.getChildAt(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the app's request queues (the one it uses now if none is given; an earlier screen's
     * first) have handled every answer (Volley keeps a request until then).
     */
    public static void waitForRequests(RequestQueue... queues) {
        for (RequestQueue queue : queues.length == 0 ? new RequestQueue[]{MLSessionActivity.mQueue} : queues) {
            Set<?> current = ReflectionHelpers.getField(queue, "mCurrentRequests");
            AppHost.waitFor(() -> {
                synchronized (current) {
                    return current.isEmpty();
                }
            });
        }
    }

    /** The bookshelf list as shown: "#category" for a section header, else the title's id. */
    public static List<String> shelf() {
        RecyclerView list = MLBookshelfInnerFragment.instance1.getView().findViewById(R.id.gridView);
        List<String> shown = new ArrayList<>();
        MergeRecyclerAdapter<?> merged = (MergeRecyclerAdapter<?>) list.getAdapter();
        if (merged == null) {
            return shown;
        }
        for (int i = 0; i < merged.getSubAdapterCount(); i++) {
            Object sub = merged.getSubAdapter(i);
            if (sub instanceof TitleSingleViewAdapter) {
                shown.add("#" + ((TitleSingleViewAdapter) sub).section_name);
            } else if (sub instanceof TitleArrayAdapter) {
                for (BookShelfItem item : ((TitleArrayAdapter) sub).adapterData) {
                    shown.add(item.getId());
                }
            }
        }
        return shown;
    }

    /** Taps the title's row on the bookshelf list. */
    public static void tapTitle(String titleId) {
        RecyclerView list = MLBookshelfInnerFragment.instance1.getView().findViewById(R.id.gridView);
        AppHost.waitFor(() -> row(list, titleId) != null);
        row(list, titleId).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TitleArrayAdapter.ViewHolder row(RecyclerView list, String titleId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof TitleArrayAdapter.ViewHolder
                    && titleId.equals(((TitleArrayAdapter.ViewHolder) holder).contents_id)) {
                return (TitleArrayAdapter.ViewHolder) holder;
            }
        }
        return null;
    }

    /** The shown view whose text is the given text (a snackbar's message or action, a banner), or null. */
    public static TextView findText(View root, String text) {
        return findText(root, shown -> text.contentEquals(shown));
    }

    /** The first shown TextView (depth first) whose text matches, or null. */
    static TextView findText(View root, Predicate<CharSequence> matches) {
        if (root instanceof TextView && root.isShown() && matches.test(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
