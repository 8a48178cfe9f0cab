/*
 * Shows a vertical list that loads more rows as the user scrolls, all held in one inner
 * LinearLayout, with a ContentProvider that builds request parameters, turns fetched data into
 * views and makes ad views. getContent attaches the loading view and fetches one page. Offline, it
 * runs provider.fetchData on a single-thread executor; otherwise it runs a BaseRequest. A result
 * is dropped if clearContent bumped the generation counter since the request began; otherwise its
 * views are appended with an ad inserted after every viewsBetweenAds content rows. The add
 * overrides accept only the inner layout, and the remove overrides do nothing.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import app.location.DisplayUnits;
import app.model.MarkerIcon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class LoadContentScrollView<T> extends ScrollView implements ViewTreeObserver.OnScrollChangedListener {

    /**
     * Holds content rows, ad views and, while a page loads, the loading view.
     */
    private LinearLayout contentLayout;
    private ContentProvider<T> provider;
    private Action<T> action;
    /**
     * Tells ads apart from content rows; entries whose view is no longer in contentLayout are
     * dropped by pruneAdViews.
     */
    private ArrayList<View> adViews;
    private View loadingView;
    private MarkerIcon placeholder;
    private Paint paint;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final android.os.Handler mainHandler = new android.os.Handler();
    /**
     * Future of the last online request, cancelled when a new online request starts or the content
     * is cleared.
     */
    private Future<?> contentTask;
    /**
     * Bumped by clearContent; each request captures it and ignores its result if it has changed,
     * so a page fetched before a clear never lands in the new list.
     */
    private int generation;
    /**
     * loading blocks overlapping getContent calls; endReached is set once a page yields fewer
     * views than the page size.
     */
    private boolean loading, endReached, showEmptyPlaceholder;
    private int viewsBetweenAds = 5;
    /**
     * Space left below the viewport, in viewport heights, at which the next page is requested: 0.9
     * loads once less than 0.9 screens of content remain below.
     */
    private float loadHeightRatio = 0.9f;

    /**
     * Styleable attributes are read by index: 0 toggles the empty placeholder, and 1 to 4 give its
     * icon, icon size, text and text size, with the MarkerIcon defaults kept for the flag and both
     * sizes.
     */
    public LoadContentScrollView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        loading = false;
        endReached = false;
        showEmptyPlaceholder = false;
        adViews = new ArrayList<>();
        loadingView = null;
        placeholder = new MarkerIcon(getContext());
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LoadContentScrollView);
        showEmptyPlaceholder = a.getBoolean(0, showEmptyPlaceholder);
        placeholder.icon = a.getDrawable(1);
        placeholder.iconSize = (int)a.getDimension(2, placeholder.iconSize);
        placeholder.text = a.getString(3);
        placeholder.textSize = (int)a.getDimension(4, placeholder.textSize);
        a.recycle();

        init();
    }

    private void appendViews(final List<View> views) {
        if(provider == null) return;
        // pos counts the ads already present and r the content rows since the last ad; both are
        // rebuilt from the current children so a new page continues the pattern.
        int pos = 0, r = 0;
        for(int i=0; i<contentLayout.getChildCount(); i++) {
            final View child = contentLayout.getChildAt(i);
            if(adViews.contains(child)) {
                pos++;
                r = 0;
            } else r++;
        }
        for(final View view : views) {
            // With 5 rows between ads and 3 rows already shown, a page of 4 adds two rows, then an
            // ad, then two more rows.
            if(r >= viewsBetweenAds) {
                final View adView = provider.createAdView(pos);
                // A null ad leaves r unchanged, so the next row tries again.
                if(adView != null) {
                    adViews.add(adView);
                    contentLayout.addView(adView);
                    r = 0;
                }
            }
            contentLayout.addView(view);
            r++;
        }
        // Runs after layout: if the list is still no taller than (1 + loadHeightRatio) viewports,
        // e.g. 1900 px for a 1000 px view at 0.9, the next page is requested at once, so a short
        // page fills the screen without a scroll.
        contentLayout.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if(!endReached && contentLayout.getHeight() <= getHeight()*(loadHeightRatio+1f))
                    getContent();
            }
        });
    }

    private void init() {
        // Calls the super version because the override below ignores every caller.
        super.setWillNotDraw(false);
        contentLayout = new LinearLayout(getContext());
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so the layout's height grows
        // with its rows and drives the scroll checks.
        contentLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        super.addView(contentLayout);

        // The default loading view is a 35 dp progress bar with 20 dp margins, centred in the
        // list.
        int size = DisplayUnits.dpToPx(getContext(), 35d),
                m = DisplayUnits.dpToPx(getContext(), 20d);
        ProgressBar progressBar = new ProgressBar(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(m, m, m, m);
        params.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(params);
        loadingView = progressBar;

        getViewTreeObserver().addOnScrollChangedListener(this);
    }

    /**
     * Drops ads that have left contentLayout, for example after clearContent or removeContentView;
     * i-- keeps the loop on the element that shifted down.
     */
    private void pruneAdViews() {
        for(int i=0; i<adViews.size(); i++) {
            if(contentLayout.indexOfChild(adViews.get(i)) == -1) {
                adViews.remove(i);
                i--;
            }
        }
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // Any view but the inner layout is ignored rather than added, so rows must go through the
        // provider.
        if(!Objects.equals(child, contentLayout)) return;
        super.addView(child, params);
    }

    @Override
    public void addView(View child) {
        if(!Objects.equals(child, contentLayout)) return;
        super.addView(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if(!Objects.equals(child, contentLayout)) return;
        super.addView(child, index, params);
    }

    @Override
    public void addView(View child, int index) {
        if(!Objects.equals(child, contentLayout)) return;
        super.addView(child, index);
    }

    @Override
    public void addView(View child, int width, int height) {
        if(!Objects.equals(child, contentLayout)) return;
        super.addView(child, width, height);
    }

    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params) {
        // Returns false, reporting nothing added, for any view but the inner layout.
        if(!Objects.equals(child, contentLayout)) return false;
        return super.addViewInLayout(child, index, params);
    }

    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        if(!Objects.equals(child, contentLayout)) return false;
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        final int width = getWidth(), height = getHeight();

        // Drawn only when the inner layout has no children at all; an attached loading view hides
        // it.
        if(showEmptyPlaceholder && contentLayout.getChildCount() == 0)
            placeholder.draw(getContext(), canvas, width, height, paint);

        super.dispatchDraw(canvas);
    }

    public Action<T> getAction() {
        return action;
    }

    public int getAdViewsCount() {
        pruneAdViews();
        return adViews.size();
    }

    /**
     * Asks for the next page, skipping the current count of content rows: with 20 rows and a page
     * size of 10 the provider gets (20, 10). Returns without effect when there is no provider, a
     * page is loading, the end was reached or the provider gives null parameters.
     */
    public void getContent() {
        if(provider == null) return;
        if(loading) return;
        if(endReached) return;

        final int pageSize = provider.getPageSize(),
                contentCount = getContentViewsCount();
        final Map<String, String> params = provider.createRequestParams(contentCount, pageSize);
        if(params == null) return;

        loading = true;
        // Captured so callbacks can tell whether clearContent ran while the page was loading.
        final int gen = generation;
        // A refresh just after a page arrived may find the loading view still attached.
        if(loadingView != null && loadingView.getParent() == null) contentLayout.addView(loadingView);

        // Without a network, the provider's fetchData builds the page on the executor thread. The
        // views are made and attached on the main thread, and null data shows a toast instead.
        if(!MainActivity.isNetworkAvailable(getContext())) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    final T data = provider.fetchData(contentCount, pageSize);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A stale page is discarded and its views are never built.
                            if(gen != generation) return;
                            contentLayout.removeView(loadingView);

                            // Null data leaves endReached unchanged, so a later scroll tries
                            // again.
                            if(data == null)
                                Toast.makeText(getContext(), getContext().getString(R.string.Internet_connection_unavailable), Toast.LENGTH_SHORT).show();
                            else {
                                final List<View> views = provider.toViews(data);
                                // A short page, such as 7 views for a page size of 10, marks the
                                // end, and no more pages are asked for until clearContent.
                                endReached = views.size() < pageSize;
                                appendViews(views);
                            }
                            loading = false;
                        }
                    });
                }
            });
            return;
        }

        // Only one online request is kept running; the one it replaces is cancelled.
        if(contentTask != null) contentTask.cancel(true);
        contentTask = executor.submit(new BaseRequest(getContext(), action, params, new BaseRequest.Callback<T>() {
            @Override
            public void onResult(T data, Response response) {
                if(gen != generation) return;
                contentLayout.removeView(loadingView);
                final List<View> views = provider.toViews(data);
                endReached = views.size() < pageSize;
                appendViews(views);

                loading = false;
            }

            @Override
            public Context getErrorContext(Response response) {
                // Only a current request clears the loading state; the provider's handleError
                // result is returned either way.
                if(gen == generation) {
                    loading = false;
                    contentLayout.removeView(loadingView);
                }
                return provider.handleError(response);
            }
        }));
    }

    public Iterable<View> getContentViews() {
        return new Iterable<View>() {
            @Override
            public Iterator<View> iterator() {
                return new Iterator<View>() {
                    int index = 0;

                    @Override
                    public boolean hasNext() {
                        // Ad views are stepped over, so the content views after an ad are reached too.
                        while (index < contentLayout.getChildCount() && adViews.contains(contentLayout.getChildAt(index))) index++;
                        return index < contentLayout.getChildCount();
                    }

                    @Override
                    public View next() {
                        // Returns the child at index without skipping ads itself, so callers must
                        // call hasNext before each next.
                        return contentLayout.getChildAt(index++);
                    }
                };
            }
        };
    }

    /**
     * Counts the children not in adViews, after pruning; getContent uses this as the number of
     * rows to skip.
     */
    public int getContentViewsCount() {
        pruneAdViews();
        int v = 0;
        for(int i=0; i<contentLayout.getChildCount(); i++) {
            final View child = contentLayout.getChildAt(i);
            if(!adViews.contains(child)) v++;
        }
        return v;
    }

    public float getLoadContentViewHeightRatio() {
        return loadHeightRatio;
    }

    public View getLoadingView() {
        return loadingView;
    }

    public ContentProvider<T> getProvider() {
        return provider;
    }

    public int getViewsBetweenAdsCount() {
        return viewsBetweenAds;
    }

    /**
     * Removes rows, ads and the loading view, resets the end flag, cancels the online request and
     * bumps the generation so pending results are ignored.
     */
    public void clearContent() {
        contentLayout.removeAllViews();
        endReached = false;
        if(contentTask != null) contentTask.cancel(true);
        generation++;
        loading = false;
    }

    public boolean removeContentView(final View view) {
        if(view == null) return false;
        // Returns false when the view is null or not in the list; ads may be removed too and are
        // then pruned from adViews.
        if(contentLayout.indexOfChild(view) == -1) return false;

        contentLayout.removeView(view);
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The placeholder is measured with the same specs as this view.
        placeholder.onMeasure(widthMeasureSpec, heightMeasureSpec, getLayoutParams(), null);
    }

    @Override
    public void onScrollChanged() {
        // Space below the viewport in viewport heights: content 3000 px, scrollY 1200 and height
        // 1000 give 0.8, which is at most 0.9, so a page is requested.
        float y = (float)(contentLayout.getHeight()-getScrollY()-getHeight()) / getHeight();
        if(y <= loadHeightRatio) getContent();
    }

    /**
     * This and the following remove overrides do nothing, so the inner layout cannot be detached.
     */
    @Override
    public void removeAllViews() {
    }

    @Override
    public void removeAllViewsInLayout() {
    }

    @Override
    public void removeView(View view) {
    }

    @Override
    public void removeViewAt(int index) {
    }

    @Override
    public void removeViewInLayout(View view) {
    }

    @Override
    public void removeViews(int start, int count) {
    }

    @Override
    public void removeViewsInLayout(int start, int count) {
    }

    /**
     * setAction, setProvider and setViewsBetweenAdsCount throw once the list has any child, so
     * they must be called before the first page loads.
     */
    public void setAction(Action<T> action) {
        if(contentLayout.getChildCount() > 0)
            throw new RuntimeException("Must call before content is loaded");
        this.action = action;
    }

    public void setLoadContentViewHeightRatio(float value) {
        loadHeightRatio = value;
    }

    /**
     * Detaches the old loading view if it is showing; the new one is attached at the next
     * getContent, and null shows none.
     */
    public void setLoadingView(final View view) {
        if(loadingView != null) contentLayout.removeView(loadingView);
        loadingView = view;
    }

    public void setProvider(ContentProvider<T> provider) {
        if(contentLayout.getChildCount() > 0)
            throw new RuntimeException("Must call before content is loaded");
        this.provider = provider;
    }

    public void setViewsBetweenAdsCount(int value) {
        if(contentLayout.getChildCount() > 0)
            throw new RuntimeException("Must call before content is loaded");
        viewsBetweenAds = value;
    }

    /**
     * Ignores callers so drawing stays enabled.
     */
    @Override
    public void setWillNotDraw(boolean willNotDraw) {
    }

    /**
     * skip and top are the content row count and the page size; toViews's list size is compared
     * with getPageSize to detect the end, createAdView may return null, and handleError's result
     * is handed back through getErrorContext.
     */
    public interface ContentProvider<T> {
        Map<String, String> createRequestParams(final int skip, final int top);
        T fetchData(final int skip, final int top);
        List<View> toViews(T data);
        View createAdView(final int position);
        int getPageSize();
        Context handleError(final Response response);
    }
}
