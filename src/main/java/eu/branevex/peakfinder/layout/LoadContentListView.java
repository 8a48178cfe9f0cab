/*
 * Provides a ListView that loads its content page by page through a pluggable ContentProvider and
 * can draw a centred icon and text while empty. getContent asks the provider for request
 * parameters at the current data offset and appends a loading view as a list item. It then either
 * runs the configured Action through BaseRequest or, without network, calls the provider's
 * fetchPage on the same executor. Results are converted by the provider and appended to the single
 * adapter, which mixes data objects and Views. Scrolling near the end calls getContent, where the
 * loading and allLoaded flags prevent overlapping or repeated loads. clearContent bumps a
 * generation counter so callbacks from earlier loads are ignored.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;

import app.model.MarkerIcon;
import app.location.DisplayUnits;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class LoadContentListView<RequestReturnType> extends ListView implements AbsListView.OnScrollListener {

    /** The number of items requested per load. */
    private int resultsLimit = 10;
    /** Whether more content is being loaded */
    private boolean loading = false;
    /** Whether all possible content has been loaded */
    private boolean allLoaded = false;
    private int initialThreshold = 7;
    /** The number of items from the bottom of the list at which more content should be loaded */
    private int scrollThreshold = 7;
    /** A View to be used as a placeholder that tells the user more items are loading. This is
     * added and removed from the list when it is requested and fulfilled respectively. */
    private View loadingView = null;
    /**
     * Told true when a load starts, and false when it finishes, fails, or is cleared while
     * running.
     */
    private LoadingStateListener loadingStateListener;
    private ContentProvider<RequestReturnType> provider;
    private LoadContentListView<RequestReturnType>.ContentAdapter adapter;
    /**
     * Set by configure and used only when the network is available.
     */
    private Action<RequestReturnType> action;

    private boolean showNoContentBackground = false;
    /**
     * Field initialisers run after the ListView constructor, so getContext already returns the
     * context here.
     */
    private MarkerIcon noContentBackground = new MarkerIcon(getContext());
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the looper of the thread that constructs the view; offline results are posted
     * through it.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Offline page handed from the executor thread to the runnable posted to mainHandler.
     */
    private List<Object> pendingItems = null;
    private Future<?> pendingLoad;
    /**
     * Each load captures this value when it starts, and its callbacks do nothing if clearContent
     * has changed it since.
     */
    private int contentGeneration = 0;

    public LoadContentListView(Context context) {
        super(context);
        setUp();
    }

    public LoadContentListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read by index in the styleable's order: enable flag, icon, icon size,
        // text, text size. Missing sizes and the flag keep the field defaults, while a missing
        // icon or text becomes null.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LoadContentListView);
        showNoContentBackground = a.getBoolean(0, showNoContentBackground);
        noContentBackground.icon = a.getDrawable(1);
        noContentBackground.iconSize = (int) a.getDimension(2, noContentBackground.iconSize);
        noContentBackground.text = a.getString(3);
        noContentBackground.textSize = (int) a.getDimension(4, noContentBackground.textSize);
        a.recycle();

        setUp();
    }

    private void setUp() {
        // Calls the superclass directly, since this class's own setWillNotDraw ignores every call,
        // which keeps drawing enabled.
        super.setWillNotDraw(false);

        adapter = new ContentAdapter(getContext());
        // Goes through super because this class's setAdapter refuses replacements.
        super.setAdapter(adapter);

        int imgSz = DisplayUnits.dpToPx(getContext(), 35);
        int pad = DisplayUnits.dpToPx(getContext(), 20);
        FrameLayout loadingView = new FrameLayout(getContext());
        loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ProgressBar loader = new ProgressBar(getContext());
        FrameLayout.LayoutParams loaderParams = new FrameLayout.LayoutParams(imgSz, imgSz);
        loaderParams.setMargins(pad, pad, pad, pad);
        loaderParams.gravity = Gravity.CENTER;
        loader.setLayoutParams(loaderParams);
        loadingView.addView(loader);
        this.loadingView = loadingView;

        // The view listens to its own scrolling to trigger loads.
        setOnScrollListener(this);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();

        if (showNoContentBackground && adapter.getCount() == 0) {
            noContentBackground.draw(getContext(), canvas, w, h, paint);
        }

        super.dispatchDraw(canvas);
    }

    public Action<RequestReturnType> getAction() {
        return action;
    }

    public void getContent() {
        if (provider == null) return;

        // Do not load if there is no more content or if content is currently loading.
        if (loading || allLoaded) return;

        // Ask the provider for the parameters of the next load; null means nothing is loaded.
        int offset = adapter.countDataItems();
        Map<String, String> params = provider.buildParams(offset, resultsLimit);
        if (params == null) {
            return;
        }

        loading = true;
        // Captured so callbacks can tell whether clearContent ran while this load was in flight.
        final int generation = contentGeneration;

        if (loadingView != null) {
            adapter.add(loadingView);
        }

        if (loadingStateListener != null) {
            loadingStateListener.onLoadingStateChanged(true);
        }

        if (!MainActivity.isNetworkAvailable(getContext())) {
            // Without network, fetch the page directly through the provider

            loadExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    RequestReturnType result = provider.fetchPage(offset, resultsLimit);
                    // Reset before every offline fetch, so a null result leaves nothing to append.
                    pendingItems = null;

                    if (result != null) {
                        pendingItems = provider.toItems(result);
                    }

                    // Adapter changes, flags and the toast are posted to the main thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A stale result is dropped without touching the list or the flags,
                            // which clearContent already reset.
                            if (generation != contentGeneration) return;
                            adapter.remove(loadingView);
                            if (pendingItems != null) {
                                // Example with resultsLimit 10: four items set allLoaded. A null
                                // result leaves allLoaded unchanged, so a later scroll can retry.
                                allLoaded = pendingItems.size() < resultsLimit;
                                adapter.addAll(pendingItems);
                            }

                            if (loadingStateListener != null)
                                loadingStateListener.onLoadingStateChanged(false);

                            if (result == null) {
                                Toast.makeText(getContext(), getContext()
                                        .getString(R.string.Internet_connection_unavailable), Toast.LENGTH_SHORT)
                                        .show();
                            }

                            loading = false;
                        }
                    });
                }
            });
        } else {
            // Any earlier network load is cancelled before the new one is submitted.
            if (pendingLoad != null) pendingLoad.cancel(true);
            pendingLoad = loadExecutor.submit(new BaseRequest(
                    getContext(), action, params, new BaseRequest.Callback<RequestReturnType>() {
                @Override
                public Context getErrorContext(Response e) {
                    // Stale errors still reach the provider, but leave the list and flags alone.
                    if (generation != contentGeneration) return provider.handleError(e);
                    adapter.remove(loadingView);

                    if (loadingStateListener != null) {
                        loadingStateListener.onLoadingStateChanged(false);
                    }

                    loading = false;
                    return provider.handleError(e);
                }

                @Override
                public void onResult(RequestReturnType result, Response response) {
                    if (generation != contentGeneration) return;
                    adapter.remove(loadingView);

                    List<Object> items = provider.toItems(result);
                    // Same rule as offline: a page shorter than resultsLimit marks the end.
                    allLoaded = items.size() < resultsLimit;
                    adapter.addAll(items);

                    if (loadingStateListener != null) {
                        loadingStateListener.onLoadingStateChanged(false);
                    }

                    loading = false;
                }
            }));
        }
    }

    public LoadingStateListener getContentLoadingStateChangeListener() {
        return loadingStateListener;
    }

    public View getLoadingView() {
        return loadingView;
    }

    public MarkerIcon getNoContentBackground() {
        return noContentBackground;
    }

    public ContentProvider<RequestReturnType> getProvider() {
        return provider;
    }

    public int getResultsLimit() {
        return resultsLimit;
    }

    /**
     * Empties the list and advances the generation, so any in-flight load's callbacks return
     * early. loading is reset at once so the next getContent can start a fresh load, and the
     * listener hears false only if a load was running.
     */
    public void clearContent() {
        adapter.clear();
        setAdapter(adapter);
        allLoaded = false;
        contentGeneration++;
        if (loading && loadingStateListener != null) {
            loadingStateListener.onLoadingStateChanged(false);
        }
        loading = false;
    }

    /**
     * Removes the first item equal to toRemove under Objects.equals and reports whether one was
     * found. null always returns false.
     */
    public boolean removeItem(Object toRemove) {
        if (toRemove == null) { } else {
            for (int a = 0; a < adapter.getCount(); a++) {
                if (Objects.equals(adapter.getItem(a), toRemove)) {
                    adapter.remove(adapter.getItem(a));
                    return true;
                }
            }
        }

        return false;
    }

    /* Public Methods */

    public void configure(Action<RequestReturnType> action, int resultsLimit) {
        // Throws once anything, including the loading view, is in the adapter.
        if (adapter.getCount() > 0) throw new RuntimeException("Must call before content is loaded");
        this.action = action;
        this.resultsLimit = resultsLimit;
    }

    /* Overriden methods */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Lets the empty-state background size itself from the list's measure specs.
        noContentBackground.onMeasure(widthMeasureSpec, heightMeasureSpec, getLayoutParams(), null);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Number of items below the visible ones
        final int remainingItems = (totalItemCount - firstVisibleItem - visibleItemCount);

        // Only load if scroll position is below certain threshold
        if (remainingItems <= scrollThreshold) {
            getContent();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Disallow replacing the adapter
    }

    public void setAllLoaded(boolean allLoaded) {
        this.allLoaded = allLoaded;
    }

    public void setContentLoadingStateChangeListener(LoadingStateListener loadingStateListener) {
        this.loadingStateListener = loadingStateListener;
    }

    public void setLoadingView(View loadingView) {
        // Remove old loading view
        if (this.loadingView != null) {
            adapter.remove(this.loadingView);
        }

        // Replace with the new loading view
        this.loadingView = loadingView;
    }

    public void setNoContentBackground(MarkerIcon icon) {
        this.noContentBackground = icon;
        // Relayout so the background is measured again with the new icon.
        requestLayout();
    }

    public void setNoContentBackgroundEnabled(boolean enabled) {
        this.showNoContentBackground = enabled;
    }

    public void setNoContentIcon(int iconId) {
        setNoContentIcon(ResourcesCompat.getDrawable(getResources(), iconId, null));
    }

    public void setNoContentIcon(Drawable icon) {
        noContentBackground.icon = icon;
        requestLayout();
    }

    public void setNoContentText(int textId) {
        setNoContentText(getResources().getString(textId));
    }

    public void setNoContentText(String text) {
        noContentBackground.text = text;
        requestLayout();
    }

    public void setProvider(ContentProvider<RequestReturnType> provider) {
        this.provider = provider;
    }

    public void setResultsLimit(int resultsLimit) {
        this.resultsLimit = resultsLimit;
    }

    @Override
    public void setWillNotDraw(boolean willNotDraw) { }

    /* Classes */

    public interface LoadingStateListener {
        void onLoadingStateChanged(boolean loading);
    }

    /**
     * buildParams may return null to skip a load. toItems turns one page into list items, and
     * handleError's return value is handed back to BaseRequest. createView renders one data item.
     * fetchPage runs on the executor when offline, and a null return is treated as no connection
     * and reported with a toast.
     */
    public interface ContentProvider<RequestReturnType> {
        // Instance must return null to disable auto-loading
        Map<String, String> buildParams(int offset, int resultsLimit);
        List<Object> toItems(RequestReturnType result);
        Context handleError(final Response error);
        View createView(final Object object);
        RequestReturnType fetchPage(final int offset, final int resultsLimit);
    }

    /**
     * Holds data objects and Views side by side; Views are returned as they are, and data objects
     * are rendered through the provider.
     */
    private class ContentAdapter extends ArrayAdapter<Object> {

        public ContentAdapter(Context context) {
            super(context, 0);
        }

        public int countDataItems() {
            int count = 0;
            for (int i = 0; i < getCount(); i++) {
                if (!(getItem(i) instanceof View)) {
                    // Views such as the loading indicator are not data items
                    count++;
                }
            }
            return count;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object o = getItem(position);

            if (o instanceof View) {
                return (View) o;
            } else{
                if (provider != null) {
                    return provider.createView(o);
                }
            }

            // Used only when no provider is set.
            return super.getView(position, convertView, parent);
        }

    }

}
