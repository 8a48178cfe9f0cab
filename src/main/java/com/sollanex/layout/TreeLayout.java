/*
 * Shows Node views as a scrollable tree with connector lines, where clicking a node shows or hides
 * its children and a long click picks it up to drag elsewhere. onMeasure measures the visible
 * children and walks each root's subtree to cache sizes and center offsets on the nodes. onLayout
 * places the nodes from those caches and rebuilds connectorLines, which dispatchDraw strokes
 * beneath them, so measure must come before layout. Scrolling is the scrollX/scrollY pair
 * subtracted from the origin, so pans, fling ticks and edge-scroll ticks go through setScroll and
 * a relayout. onInterceptTouchEvent takes over moving gestures, and onTouchEvent then pans, drags,
 * edge-scrolls and flings.
 */
package com.sollanex.layout;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.location.DisplayUnits;
import eu.branevex.peakfinder.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * Tree view that keeps every node as a direct child in one flat list. The tree shape lives only in
 * each Node's parent link. Siblings are ordered by their position among the children, so the
 * insertion index decides sibling order. Every addView overload drops views that are not Nodes,
 * except the views declared in XML, which onFinishInflate turns into Nodes; the loops here rely
 * on every child being a Node.
 */
public class TreeLayout extends ViewGroup {

    /**
     * Letters picked at random by createSampleView to pad the filler text of layout-editor sample
     * nodes.
     */
    private static final String[] alphabet = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"};
    /**
     * The same three values per axis that setHorizontalGravity and setVerticalGravity accept;
     * those setters ignore any other value.
     */
    private static final int[] allowedHorizontalGravities = new int[]{Gravity.START, Gravity.END, Gravity.CENTER};
    private static final int[] allowedVerticalGravities = new int[]{Gravity.TOP, Gravity.BOTTOM, Gravity.CENTER};

    /**
     * Consulted first by the click listener; returning true for a node stops the click before
     * collapseOnClick is checked, so the node's children keep their visibility.
     */
    public interface ClickInterceptor {
        boolean blocksClick(Node node);
    }
    /**
     * Consulted by the long-click listener; returning true keeps the node from being picked up for
     * dragging, though the listener still consumes the long click and still shows its toast when
     * the node wraps a TextView.
     */
    public interface LongClickInterceptor {
        boolean blocksLongClick(Node node);
    }

    /**
     * Bounds of the per-tick edge-scroll step: edgeScrollRunnable moves by minOffset plus
     * (maxOffset - minOffset) times the squared zone depth, so in a side zone the step grows from
     * minOffset at the inner boundary to maxOffset at the view's border.
     */
    private final int minOffset = DisplayUnits.dpToPx(getContext(), 4);
    private final int maxOffset = DisplayUnits.dpToPx(getContext(), 40);

    /**
     * Created in initView and used to post hideScrollbarRunnable and edgeScrollRunnable, so those
     * callbacks run on the thread that built the view.
     */
    private Handler handler;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    private ClickInterceptor clickInterceptor;
    private LongClickInterceptor longClickInterceptor;
    /**
     * Read once from the default locale when the view is created; when true, isGravityStart and
     * isGravityEnd swap START and END, and a later locale change does not flip the layout.
     */
    private boolean rightToLeft = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;

    /**
     * Depth axis of the tree: HORIZONTAL puts children to the right of their parent and stacks
     * siblings top to bottom, VERTICAL puts children below and lines siblings up left to right.
     * The constructor replaces this default with parseOrientation's result, which is HORIZONTAL
     * when the attribute is absent.
     */
    private Orientation orientation = Orientation.VERTICAL;

    /**
     * In HORIZONTAL orientation this aligns each node inside the column width it shares with its
     * siblings; in VERTICAL it decides whether a parent sits over its first child, its last child
     * or between them. The constructor overwrites it with parseGravity's result.
     */
    private int horizontalGravity = Gravity.CENTER;

    /**
     * Mirror of horizontalGravity: in HORIZONTAL orientation it places a parent level with its
     * first child, its last child or the middle of its children, and in VERTICAL it aligns each
     * node inside the row height shared by its level.
     */
    private int verticalGravity = Gravity.CENTER;

    /**
     * WRAP_CONTENT lets onMeasure bound each child by the ratio-derived size with AT_MOST; any
     * other value is passed as an EXACTLY spec, fixing the width of every visible child.
     */
    private int childWidth = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Same rule as childWidth, for the height spec.
     */
    private int childHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * A negative value is a fraction of this view's width, taken by its absolute value, and
     * anything else is an absolute size; for a 1000-wide view the default -0.7 lets children grow
     * to at most 700 wide while childWidth is WRAP_CONTENT.
     */
    private float childWidthRatio = -0.7f;

    /**
     * Same rule as childWidthRatio, applied to this view's height.
     */
    private float childHeightRatio = -0.7f;

    /**
     * Gap between a parent's cell and its children's column in HORIZONTAL orientation and between
     * siblings in VERTICAL; half of it is also the horizontal tolerance band findDropTarget allows
     * around a node.
     */
    private int horizontalSpacing = DisplayUnits.dpToPx(getContext(), 50);

    /**
     * Counterpart of horizontalSpacing on the vertical axis: between stacked siblings in
     * HORIZONTAL orientation, between levels in VERTICAL, and half of it is the vertical tolerance
     * in findDropTarget.
     */
    private int verticalSpacing = DisplayUnits.dpToPx(getContext(), 25);

    /**
     * Stroke width and color of the line dispatchDraw draws beside the current drop target.
     */
    private int dropIndicatorWidth = DisplayUnits.dpToPx(getContext(), 3);

    private int dropIndicatorColor = Color.rgb(170, 170, 170);

    /**
     * Thickness of the edge zones that auto-scroll during a drag; onLayout caps it at a quarter of
     * the view's width and height before building contentBounds.
     */
    private int edgeInset = DisplayUnits.dpToPx(getContext(), 50);

    /**
     * Stroke width and color of the two scrollbars dispatchDraw draws while scrollbarVisible is
     * set.
     */
    private int scrollbarWidth = DisplayUnits.dpToPx(getContext(), 2.5);

    private int scrollbarColor = Color.argb(140, 170, 170, 170);

    /**
     * Inner rectangle rebuilt in onLayout; a dragging finger outside it but inside the view falls
     * into one of the edge zones EdgeScroll classifies.
     */
    private RectF contentBounds = new RectF();

    /**
     * Stroke width and color of the connector lines.
     */
    private int lineWidth = DisplayUnits.dpToPx(getContext(), 1.5);

    private int lineColor = Color.rgb(150, 150, 150);

    /**
     * Radius of the CornerPathEffect that rounds connector bends, and also the margin
     * isAnchorBetween requires between the anchor and the outer connection points; when it is
     * zero, multi-child branches are drawn without the effect.
     */
    private int cornerRadius = DisplayUnits.dpToPx(getContext(), 7);

    /**
     * When false, a click on a node changes nothing here, so children can only be hidden through
     * setChildrenVisible or collapseToDepth.
     */
    private boolean collapseOnClick = true;

    /**
     * When false, long clicks never start a drag.
     */
    private boolean dragEnabled = true;

    /**
     * Constant deceleration of a fling in pixels per second squared; startFling derives the
     * duration from it, and animateFling derives the slowing speed and the distance travelled.
     */
    private int friction = 8000;

    /**
     * Size of the whole laid-out tree plus padding, set by onMeasure; getMaxScrollX and
     * getMaxScrollY subtract the view size from these, and a drag in progress adds extra room to
     * both.
     */
    private int contentWidth = 0;

    private int contentHeight = 0;

    /**
     * Deepest level found by the last onMeasure, 0 when every root is a leaf or there are no
     * roots; read through getDepth.
     */
    private int depth = 0;

    /**
     * Scroll offset kept by this class apart from View's own scroll state; onLayout subtracts it
     * from the padded origin, and setScroll and onLayout keep it between 0 and the maximum scroll.
     */
    private int scrollX = 0;

    private int scrollY = 0;

    /**
     * Rebuilt on every onLayout with one entry per laid-out node that has child nodes, then
     * stroked by dispatchDraw; an entry whose children are all hidden has no connections and draws
     * nothing.
     */
    private ArrayList<ConnectorLines> connectorLines = new ArrayList<>();

    /**
     * Shared with ConnectorLines.draw; dispatchDraw sets color, style and stroke width before each
     * use, and draw sets the path effect on it.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Scratch path reused by ConnectorLines.draw for each segment it strokes.
     */
    private Path path = new Path();

    private Rect childRect = new Rect();

    /**
     * Scratch rectangle reused by findChildAt for every hit test.
     */
    private Rect hitRect = new Rect();

    /**
     * Animates flings; startFling resets its values, interpolator, listeners and duration each
     * time, and onTouchEvent cancels it on any new touch event.
     */
    private ValueAnimator flingAnimator = ValueAnimator.ofFloat();

    /**
     * Fed every event that reaches onTouchEvent and cleared on each down in onInterceptTouchEvent;
     * its velocity at release decides whether to fling.
     */
    private VelocityTracker velocityTracker = VelocityTracker.obtain();

    /**
     * Platform thresholds: the slop a gesture must exceed before it becomes a pan, the speed a
     * release must exceed to fling, and the cap on fling speed.
     */
    private int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    private int minFlingVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
    private int maxFlingVelocity = ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity();

    /**
     * Node under the finger at the last down, or null when the down hit no node; onTouchEvent
     * reports an event as handled only while this is null.
     */
    private Node touchedNode = null;

    /**
     * Node picked up by a long click. While set, it is laid out at its drag position, left out of
     * measurement and of its parent's child list, drawn last, and reinserted by dropDraggedNode on
     * up or cancel.
     */
    private Node draggedNode = null;

    /**
     * Parent and sibling index the dragged node had when it was picked up; dropDraggedNode falls
     * back to it when the drop lands on no target, returning the node to its old slot.
     */
    private DropPosition dropPosition = null;

    /**
     * Top-left of the dragged node at pickup; onLayout places it at this point plus the finger's
     * drag delta, so it follows the finger without a jump.
     */
    private int dragStartX = 0;

    private int dragStartY = 0;

    /**
     * Pointer whose coordinates feed touchX and touchY; set on each down, so a second finger's
     * events do not move the gesture.
     */
    private int activePointerId = -1;

    /**
     * Finger position at the down; together with the latest position of the active pointer in
     * touchX and touchY it gives the drag delta.
     */
    private float touchDownX = 0;

    private float touchDownY = 0;

    private float touchX = 0;

    private float touchY = 0;

    /**
     * Finger displacement since the down, in view pixels; a pan subtracts it from the scroll
     * start, and a dragged node adds it to its start position.
     */
    private float dragDeltaX = 0;

    private float dragDeltaY = 0;

    /**
     * Scroll offset captured when a pan or drag begins, so panning is measured from where the
     * content stood at that moment.
     */
    private float scrollStartX = 0;

    private float scrollStartY = 0;

    /**
     * Correction that absorbs overshoot when applyDragScroll clamps a pan at a limit, so reversing
     * the finger moves the content at once instead of first retracing the overshoot.
     */
    private float scrollOffsetX = 0;

    private float scrollOffsetY = 0;

    /**
     * Set when the active pointer lifts while other fingers remain down; onTouchEvent then ignores
     * further events until the final up resets it.
     */
    private boolean pointerLifted = false;

    /**
     * True once the gesture has passed the slop or a drag has started; it gates the drop indicator
     * in dispatchDraw and makes onInterceptTouchEvent take over moves.
     */
    private boolean isScrolling = false;

    /**
     * Whether dispatchDraw draws the scrollbars; set when a pan or drag starts and cleared by
     * hideScrollbarRunnable or by the next down.
     */
    private boolean scrollbarVisible = false;

    /**
     * False until onFinishInflate, so the views declared in XML reach it and become nodes there.
     */
    private boolean inflated = false;

    /**
     * Release velocity per axis, negated by startFling into scroll direction and clamped to the
     * maximum fling speed.
     */
    private float flingVelocityX = 0;

    private float flingVelocityY = 0;

    /**
     * Fling length in milliseconds and the scroll position it started from; animateFling adds the
     * distance travelled to this start.
     */
    private int flingDuration = 0;

    private float flingStartX = 0;

    private float flingStartY = 0;

    /**
     * Edge zone the dragging finger is in and how deep, replaced on drag moves; edgeScrollRunnable
     * reads it on every tick, and it is reset to NONE on down, up and cancel.
     */
    private EdgeScroll edgeScroll = new EdgeScroll();

    /**
     * Target under the dragged node as of the latest move, drawn as the drop indicator; null when
     * the node is over no target or no drag is active.
     */
    private DropTarget dropTarget = null;

    /**
     * Classifies a point against contentBounds into one of eight edge zones with a normalized
     * depth; the no-argument form means no edge scrolling.
     */
    public static class EdgeScroll {
        public enum Direction {
            NONE,
            LEFT,
            TOP,
            RIGHT,
            BOTTOM,
            TOP_LEFT,
            TOP_RIGHT,
            BOTTOM_LEFT,
            BOTTOM_RIGHT;
        }
        public Direction direction = Direction.NONE;
        public double distance = 0;

        public EdgeScroll() {
        }

        /**
         * Uses the left and top insets for the right and bottom zones too, matching the symmetric
         * rectangle onLayout builds. Depth is 0 at the inner boundary and 1 at the view's border;
         * a corner combines both depths as a Euclidean length. With left inset 50, x = 10 in the
         * left band gives (50 - 10) / 50 = 0.8, and 0.8 on both axes in a corner gives about 1.13.
         * A point inside contentBounds, or outside the view so that no band test holds, keeps NONE
         * and depth 0.
         */
        public EdgeScroll(float x, float y, RectF contentBounds, int width, int height) {
            if (contentBounds.contains(x, y)) {
                return;
            }
            int l = (int)contentBounds.left;
            int t = (int)contentBounds.top;
            boolean onLeft = (x >= 0) && (x <= l);
            boolean onTop = (y >= 0) && (y <= t);
            boolean onRight = (x >= width - l) && (x <= width);
            boolean onBottom = (y >= height - t) && (y <= height);

            // Corner zones are tested before the sides, so a point in both the left and top bands
            // becomes TOP_LEFT rather than LEFT.
            if (onLeft && onTop) {
                direction = Direction.TOP_LEFT;
                double dx = l - x;
                double dy = t - y;
                dx /= l;
                dy /= t;
                distance = Math.sqrt(dx*dx + dy*dy);
            }
            else if (onRight && onTop) {
                direction = Direction.TOP_RIGHT;
                double dx = x - (width - l);
                double dy = t - y;
                dx /= l;
                dy /= t;
                distance = Math.sqrt(dx*dx + dy*dy);
            }
            else if (onLeft && onBottom) {
                direction = Direction.BOTTOM_LEFT;
                double dx = l - x;
                double dy = y - (height - t);
                dx /= l;
                dy /= t;
                distance = Math.sqrt(dx*dx + dy*dy);
            }
            else if (onRight && onBottom) {
                direction = Direction.BOTTOM_RIGHT;
                double dx = x - (width - l);
                double dy = y - (height - t);
                dx /= l;
                dy /= t;
                distance = Math.sqrt(dx*dx + dy*dy);
            }
            else {
                if (onLeft) {
                    distance = l - x;
                    direction = Direction.LEFT;
                    distance /= l;
                }
                else if (onTop) {
                    distance = t - y;
                    direction = Direction.TOP;
                    distance /= t;
                }
                else if (onRight) {
                    distance = x - (width - l);
                    direction = Direction.RIGHT;
                    distance /= l;
                }
                else if (onBottom) {
                    distance = y - (height - t);
                    direction = Direction.BOTTOM;
                    distance /= t;
                }
            }
        }

        /**
         * Compares the depth exactly, so any finger movement within a zone counts as different and
         * replaces edgeScroll, which updates the speed of the running loop.
         */
        public boolean isSameAs(EdgeScroll other) {
            return (other.direction == direction) && (other.distance == distance);
        }

        /**
         * Squaring makes the step grow slowly near the inner boundary: depth 0.5 gives 0.25, depth
         * 0.9 gives 0.81.
         */
        public double getSquaredDistance() {
            return distance * distance;
        }
    }

    /**
     * Where a dragged node would land relative to target: BEFORE and AFTER come from VERTICAL
     * orientation, ABOVE and BELOW from HORIZONTAL, and CHILD_OF from either; toDropPosition turns
     * it into a parent and sibling index.
     */
    public static class DropTarget {
        public enum Side {
            NONE,
            BEFORE,
            ABOVE,
            AFTER,
            BELOW,
            CHILD_OF
        }
        public Node target = null;
        public Side side = Side.NONE;

        public DropTarget(Node target, Side side) {
            this.target = target;
            this.side = side;
        }
    }

    /**
     * Posted by postHideScrollbar after a pan or fling ends; each down removes a pending post so
     * it cannot fire during the new gesture.
     */
    private Runnable hideScrollbarRunnable = new Runnable() {
        @Override
        public void run() {
            scrollbarVisible = false;
            invalidate();
        }
    };

    /**
     * Moves the scroll one step toward the current edge zone and reposts itself every 30 ms,
     * stopping once edgeScroll is NONE or has no depth, as it is after up or cancel. Each tick
     * reads edgeScroll afresh, so a deeper finger speeds up the running loop without a restart.
     * Diagonal zones move both axes by the same step, and setScroll clamps at the content limits.
     * If minOffset were 10 and maxOffset 100, depth 0.5 would give 10 + 90 * 0.25 = 32.5,
     * truncated into the int scroll value.
     */
    private Runnable edgeScrollRunnable = new Runnable() {
        @Override
        public void run() {
            do {
                if (edgeScroll.direction == EdgeScroll.Direction.NONE) {
                    break;
                }
                if (edgeScroll.distance <= 0) {
                    break;
                }
                int x = scrollX;
                int y = scrollY;
                if (edgeScroll.direction == EdgeScroll.Direction.LEFT) {
                    x -= (minOffset + (maxOffset - minOffset)*edgeScroll.getSquaredDistance());
                }
                else if (edgeScroll.direction == EdgeScroll.Direction.TOP) {
                    y -= (minOffset + (maxOffset - minOffset)*edgeScroll.getSquaredDistance());
                }
                else if (edgeScroll.direction == EdgeScroll.Direction.RIGHT) {
                    x += (minOffset + (maxOffset - minOffset)*edgeScroll.getSquaredDistance());
                }
                else if (edgeScroll.direction == EdgeScroll.Direction.BOTTOM) {
                    y += (minOffset + (maxOffset - minOffset)*edgeScroll.getSquaredDistance());
                }
                else if (edgeScroll.direction == EdgeScroll.Direction.TOP_LEFT) {
                    x -= (minOffset + (maxOffset - minOffset)*edgeScroll.getSquaredDistance());
                    y -= (minOffset + (maxOffset - minOffset)*edgeScroll.getSquaredDistance());
                }
                else if (edgeScroll.direction == EdgeScroll.Direction.TOP_RIGHT) {
                    x += (minOffset + (maxOffset - minOffset)*edgeScroll.getSquaredDistance());
                    y -= (minOffset + (maxOffset - minOffset)*edgeScroll.getSquaredDistance());
                }
                else if (edgeScroll.direction == EdgeScroll.Direction.BOTTOM_LEFT) {
                    x -= (minOffset + (maxOffset - minOffset)*edgeScroll.getSquaredDistance());
                    y += (minOffset + (maxOffset - minOffset)*edgeScroll.getSquaredDistance());
                }
                else if (edgeScroll.direction == EdgeScroll.Direction.BOTTOM_RIGHT) {
                    x += (minOffset + (maxOffset - minOffset)*edgeScroll.getSquaredDistance());
                    y += (minOffset + (maxOffset - minOffset)*edgeScroll.getSquaredDistance());
                }
                setScroll(x, y);
                handler.postDelayed(this, 30);
            } while(false);
        }
    };

    /**
     * Reads attributes by position in R.styleable.TreeLayout, so each numeric index must match
     * that array's order. A missing string yields null, which the parsers turn into HORIZONTAL and
     * CENTER; a missing dimension keeps the field's default. The TypedArray is recycled before
     * initView runs.
     */
    public TreeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TreeLayout);
        orientation = parseOrientation(a.getString(6));
        horizontalGravity = parseGravity(a.getString(4));
        verticalGravity = parseGravity(a.getString(7));
        childWidth = (int)a.getDimension(3, childWidth);
        childHeight = (int)a.getDimension(0, childHeight);
        childWidthRatio = a.getDimension(2, childWidthRatio);
        childHeightRatio = a.getDimension(1, childHeightRatio);
        horizontalSpacing = (int)a.getDimension(5, horizontalSpacing);
        verticalSpacing = (int)a.getDimension(8, verticalSpacing);
        a.recycle();
        initView();
    }

    /**
     * Turns one XML view into nodes: a ViewGroup's first child becomes the node's content and each
     * later child becomes a subtree under that node, recursively, so the container itself is
     * dropped. A LinearLayout holding A, B and C gives a node wrapping A with children B and C.
     * Any other view, or an empty ViewGroup, is wrapped as a single node. Each view is removed
     * from its old parent first, since a view that still has a parent cannot be added elsewhere.
     */
    private void addViewTree(View view, Node parent) {
        do {
            if ((view instanceof ViewGroup) == false) {
                break;
            }
            ViewGroup vg = (ViewGroup) view;
            if (vg.getChildCount() == 0) {
                break;
            }
            View child = vg.getChildAt(0);
            vg.removeView(child);
            Node node = asNode(child);
            addChildNode(node, parent);
            // Always taking index 0 after each removal walks the remaining children in their
            // original order.
            while (vg.getChildCount() > 0) {
                View c = vg.getChildAt(0);
                vg.removeView(c);
                addViewTree(c, node);
            }
            return;
        } while(false);

        addChildNode(asNode(view), parent);
    }

    /**
     * Velocities are negated because a finger moving right should lower the scroll offset, then
     * clamped to the platform maximum. The duration is the time the faster axis needs to slow to
     * minFlingVelocity under friction: with 4000 px/s, a minimum of 50 and friction 8000, (4000 -
     * 50) / 8000 = 0.49 s, or 493 ms.
     */
    private void startFling() {
        flingVelocityX = -flingVelocityX;
        flingVelocityY = -flingVelocityY;
        if (flingVelocityX < -maxFlingVelocity) {
            flingVelocityX = -maxFlingVelocity;
        }
        if (flingVelocityX > maxFlingVelocity) {
            flingVelocityX = maxFlingVelocity;
        }
        if (flingVelocityY < -maxFlingVelocity) {
            flingVelocityY = -maxFlingVelocity;
        }
        if (flingVelocityY > maxFlingVelocity) {
            flingVelocityY = maxFlingVelocity;
        }
        double ft = Math.max(
                flingVelocityX >= 0 ? (flingVelocityX - minFlingVelocity)/friction : (minFlingVelocity - flingVelocityX)/friction,
                flingVelocityY >= 0 ? (flingVelocityY - minFlingVelocity)/friction : (minFlingVelocity - flingVelocityY)/friction
        );

        flingDuration = (int)(ft*1000);
        flingStartX = scrollX;
        flingStartY = scrollY;
        // The animator runs a linear integer from 0 to 1000000 over the duration; the update
        // listener rescales it to elapsed seconds as n / 1000000 * duration / 1000, so 500000
        // during a 493 ms fling is about 0.25 s.
        flingAnimator.setIntValues(0, 1000000);
        flingAnimator.setInterpolator(new LinearInterpolator());
        // Listeners from the previous fling are removed first; otherwise each fling would add
        // another update and end callback to the shared animator.
        flingAnimator.removeAllUpdateListeners();
        flingAnimator.removeAllListeners();
        flingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int n = (Integer)animation.getAnimatedValue();
                double t = n/1000000.0*flingDuration/1000.0;
                animateFling(t);
            }
        });
        flingAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // Animator calls this both when the fling finishes and after a cancel; either way
                // the scrollbars hide one second later.
                hideScrollbarLater();
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        flingAnimator.setDuration(flingDuration);
        flingAnimator.start();
    }

    /**
     * True when no direct child is VISIBLE, including when there are no children, so a click on a
     * leaf changes nothing; the click listener shows all children in that case and hides them
     * otherwise.
     */
    private boolean areChildrenHidden(Node parent) {
        for (Node node: getChildNodes(parent, false)) {
            if (node.getVisibility() == Node.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts parent links up to a root, so a root is level 0 and its children level 1. Returns -1
     * for a node that is not a child of this layout and, with skipHidden, for a node that is not
     * VISIBLE itself; hidden ancestors do not change the count.
     */
    private int countAncestors(Node node, int defaultLevel, boolean skipHidden) {
        if (isAttached(node) == false) {
            return -1;
        }
        if (skipHidden && (node.isVisible() == false)) {
            return -1;
        }
        int level = 0;
        while(node.parent != null) {
            ++level;
            node = node.parent;
        }
        return level;
    }

    /**
     * Reinserts the dragged node where its current bounds point. The target is searched after the
     * node's removal, so toDropPosition counts siblings without it: dropping A AFTER C among A, B
     * and C gives index 2 among the remaining B and C, which appends A after C. With no target,
     * the slot saved at pickup is used, and if that is also null, addView appends the node with
     * its parent link unchanged.
     */
    private void dropDraggedNode(float x, float y) {
        do {
            if (draggedNode == null) {
                break;
            }
            // Cleared before the removal so that, once reinserted, the node is measured and laid
            // out like any other.
            draggedNode.dragging = false;
            // A view cannot be added while it still has a parent, so the node is removed before it
            // is reinserted. Removing it first also keeps it out of the sibling indices below.
            removeView(draggedNode);
            DropPosition position = toDropPosition(findDropTarget(
                    draggedNode.getLeft(),
                    draggedNode.getTop(),
                    draggedNode.getRight(),
                    draggedNode.getBottom()
            ));
            if (position == null) {
                position = dropPosition;
            }
            if (position == null) {
                addView(draggedNode);
            }
            else {
                addChildNodeAt(draggedNode, position.parent, position.index);
            }
            draggedNode = null;
            dropTarget = null;
            requestLayout();
        } while(false);
    }

    /**
     * Applies constant deceleration to each axis: speed v - friction * t floored at zero, and
     * distance v * t - friction * t * t / 2 added to the start position. With v = 2000, friction
     * 8000 and t = 0.1 s, the speed is 1200 and the distance 200 - 40 = 160. An axis whose current
     * speed has fallen to minFlingVelocity or below stops updating and keeps the current scroll.
     */
    private void animateFling(double t) {
        float vx = flingVelocityX;
        float vy = flingVelocityY;
        double nvx = 0;
        double nvy = 0;

        if (vx >= 0) {
            nvx = vx - friction*t;
            if (nvx < 0) {
                nvx = 0;
            }
        }
        else {
            nvx = vx + friction*t;
            if (nvx > 0) {
                nvx = 0;
            }
        }
        if (vy >= 0) {
            nvy = vy - friction*t;
            if (nvy < 0) {
                nvy = 0;
            }
        }
        else {
            nvy = vy + friction*t;
            if (nvy > 0) {
                nvy = 0;
            }
        }
        double dx = vx*t;
        if (vx >= 0) {
            dx -= friction*t*t/2.0;
        }
        else {
            dx += friction*t*t/2.0;
        }
        double dy = vy*t;
        if (vy >= 0) {
            dy -= friction*t*t/2.0;
        }
        else {
            dy += friction*t*t/2.0;
        }
        int x = scrollX;
        int y = scrollY;
        if (Math.abs(nvx) > minFlingVelocity) {
            x = (int)(flingStartX + dx);
        }
        if (Math.abs(nvy) > minFlingVelocity) {
            y = (int)(flingStartY + dy);
        }
        setScroll(x, y);
    }

    /**
     * Returns the first child in child order whose hit rectangle, in this view's coordinates,
     * contains the point, or null; nodes collapsed to empty bounds by hideSubtree never match.
     */
    private Node findChildAt(float x, float y) {
        for (int i = 0; i < getChildCount(); ++i) {
            Node child = getChildAt(i);
            child.getHitRect(hitRect);
            if (hitRect.contains((int)x, (int)y)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Case-insensitive after trimming and accepts one-letter or full words; null and unknown text
     * give CENTER. The same parser serves both gravity attributes.
     */
    private int parseGravity(String value) {
        if (value == null) {
            return Gravity.CENTER;
        }
        value = value.trim().toLowerCase();
        if (value.equals("s") || value.equals("start")) {
            return Gravity.START;
        }
        if (value.equals("e") || value.equals("end")) {
            return Gravity.END;
        }
        if (value.equals("t") || value.equals("top")) {
            return Gravity.TOP;
        }
        if (value.equals("b") || value.equals("bottom")) {
            return Gravity.BOTTOM;
        }
        if (value.equals("center") || value.equals("c")) {
            return Gravity.CENTER;
        }
        return Gravity.CENTER;
    }

    /**
     * Tests the dragged node's rectangle against each visible, non-dragged, non-empty child in
     * child order and returns the first match, or null. In HORIZONTAL orientation, ABOVE needs the
     * dragged bottom within half verticalSpacing above the child's top, CHILD_OF needs the dragged
     * center level with the child and its left edge within half horizontalSpacing right of it, and
     * BELOW mirrors ABOVE; ABOVE and BELOW also need the center within the child's span widened by
     * half horizontalSpacing. With child top 200 and spacing 25, bottoms from 187.5 to just under
     * 200 qualify. VERTICAL swaps the axes.
     */
    private DropTarget findDropTarget(float left, float top, float right, float bottom) {
        float cx = (left + right)/2.0f;
        float cy = (top + bottom)/2.0f;

        if (orientation == Orientation.HORIZONTAL) {
            for (int i = 0; i < getChildCount(); ++i) {
                Node child = getChildAt(i);
                if (child.isVisible() == false) {
                    continue;
                }
                if (child.dragging) {
                    continue;
                }
                int w = child.getWidth();
                int h = child.getHeight();
                // Zero-size children are nodes that hideSubtree or root culling collapsed to empty
                // bounds; they cannot be aimed at.
                if ((w == 0) && (h == 0)) {
                    continue;
                }

                // Drop above
                if ((bottom >= child.getTop() - verticalSpacing/2.0) && (bottom < child.getTop())) {
                    if ((cx > child.getLeft() - horizontalSpacing/2.0) && (cx <= child.getRight() + horizontalSpacing/2.0)) {
                        return new DropTarget(child, DropTarget.Side.ABOVE);
                    }
                }
                // Drop on
                else if ((cy > child.getTop()) && (cy <= child.getBottom())) {
                    if ((left > child.getRight()) && (left <= (child.getRight() + horizontalSpacing/2.0))) {
                        return new DropTarget(child, DropTarget.Side.CHILD_OF);
                    }
                }
                // Drop below
                else if ((top >= child.getBottom()) && (top < (child.getBottom() + verticalSpacing/2.0))) {
                    if ((cx > child.getLeft() - horizontalSpacing/2.0) && (cx <= child.getRight() + horizontalSpacing/2.0)) {
                        return new DropTarget(child, DropTarget.Side.BELOW);
                    }
                }
            }
        }
        else {
            for (int i = 0; i < getChildCount(); ++i) {
                Node child = getChildAt(i);
                if (child.isVisible() == false) {
                    continue;
                }
                if (child.dragging) {
                    continue;
                }
                int w = child.getWidth();
                int h = child.getHeight();
                if ((w == 0) && (h == 0)) {
                    continue;
                }

                // Drop before
                if ((right >= child.getLeft() - horizontalSpacing/2.0) && (right < child.getLeft())) {
                    if ((cy > child.getTop() - verticalSpacing/2.0) && (cy <= child.getBottom() + verticalSpacing/2.0)) {
                        return new DropTarget(child, DropTarget.Side.BEFORE);
                    }
                }
                // Drop on
                else if ((cx > child.getLeft()) && (cx <= child.getRight())) {
                    if ((top > child.getBottom()) && (top <= (child.getBottom() + verticalSpacing/2.0))) {
                        return new DropTarget(child, DropTarget.Side.CHILD_OF);
                    }
                }
                // Drop after
                else if ((left >= child.getRight()) && (left < (child.getRight() + horizontalSpacing/2.0))) {
                    if ((cy > child.getTop() - verticalSpacing/2.0) && (cy <= child.getBottom() + verticalSpacing/2.0)) {
                        return new DropTarget(child, DropTarget.Side.AFTER);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Case-insensitive, one-letter or full word; null and unknown text give HORIZONTAL, which is
     * therefore the effective default rather than the field's initial VERTICAL.
     */
    private Orientation parseOrientation(String value) {
        if (value == null) {
            return Orientation.HORIZONTAL;
        }
        value = value.trim().toLowerCase();
        if (value.equals("h") || value.equals("horizontal")) {
            return Orientation.HORIZONTAL;
        }
        if (value.equals("v") || value.equals("vertical")) {
            return Orientation.VERTICAL;
        }
        return Orientation.HORIZONTAL;
    }

    /**
     * BEFORE and ABOVE take the target's own sibling slot so the dropped node lands in front of
     * it, AFTER and BELOW take the slot after it, and CHILD_OF takes the first slot among the
     * target's children. The sibling index comes from the current child order, so the dragged node
     * must already be removed, as dropDraggedNode does, or it would be counted. NONE and null give
     * null.
     */
    public DropPosition toDropPosition(DropTarget target) {
        if (target == null) {
            return null;
        }
        DropPosition position = null;
        switch(target.side) {
            case BEFORE:
            case ABOVE:
                position = new DropPosition();
                position.parent = target.target.parent;
                position.index = getSiblingIndex(target.target);
                break;
            case AFTER:
            case BELOW:
                position = new DropPosition();
                position.parent = target.target.parent;
                position.index = getSiblingIndex(target.target) + 1;
                break;
            case CHILD_OF:
                position = new DropPosition();
                position.parent = target.target;
                position.index = 0;
                break;
            case NONE:
                break;
        }
        return position;
    }

    /**
     * Builds layout-editor filler: "Text" plus 0 to 9 random letters, a space and the given label,
     * repeated on one or two lines, with margins set through FrameLayout params so the Node
     * wrapper honors them.
     */
    private TextView createSampleView(String text) {
        int padding = DisplayUnits.dpToPx(getContext(), 5);
        int chars = (int)(Math.random()*10);
        StringBuilder sb = new StringBuilder();
        sb.append("Text");
        for (int i = 0; i < chars; ++i) {
            sb.append(alphabet[(int)Math.round(Math.random()*(alphabet.length - 1))]);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(padding, padding, padding, padding);
        TextView view = new TextView(getContext());
        view.setLayoutParams(params);
        int lines = (int)(Math.random()*2 + 1);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < lines; ++i) {
            if (i > 0) {
                s.append("\n");
            }
            s.append(sb);
            s.append(" ");
            s.append(text);
        }
        view.setLines(lines);
        view.setText(s);
        return view;
    }

    /**
     * Wraps the sample view through asNode and stores the generated text as the node's tag.
     */
    private Node createSampleNode(String text) {
        TextView view = createSampleView(text);
        Node node = asNode(view);
        node.setTag(view.getText());
        return node;
    }

    private void hideScrollbarLater() {
        postHideScrollbar(1000);
    }

    /**
     * Removes any pending hide before posting, so repeated calls restart the delay instead of
     * stacking runnables.
     */
    private void postHideScrollbar(int delay) {
        handler.removeCallbacks(hideScrollbarRunnable);
        handler.postDelayed(hideScrollbarRunnable, delay);
    }

    /**
     * Position of node among the nodes that share its parent; roots are compared against a null
     * parent.
     */
    private int getSiblingIndex(Node node) {
        return indexAmongSiblings(node.parent, node);
    }

    /**
     * Counts the children, in child order, whose parent equals parent (null meaning roots) and
     * returns node's position among them: for children R, A, X, B where A and B have parent R, B
     * is at 1. If node is not among them, the result is the last sibling index, or -1 when there
     * are no siblings; a non-null parent that is not a child of this layout also gives -1.
     */
    private int indexAmongSiblings(Node parent, Node node) {
        do {
            if ((parent != null) && (isAttached(parent) == false)) {
                break;
            }
            int siblingIndex = -1;
            for (int i = 0; i < getChildCount(); ++i) {
                Node child = getChildAt(i);
                if (Objects.equals(child.parent, parent) == false) {
                    continue;
                }
                ++siblingIndex;
                if (Objects.equals(child, node)) {
                    return siblingIndex;
                }
            }
            return siblingIndex;
        } while(false);
        return -1;
    }

    /**
     * Sets up the handler, the flag that lets this ViewGroup draw, custom drawing order so
     * getChildDrawingOrder is consulted, equal padding that onLayout adds to the origin and
     * onMeasure to the content size, and the two listeners the add methods give to nodes.
     */
    private void initView() {
        handler = new Handler();
        setWillNotDraw(false);
        setChildrenDrawingOrderEnabled(true);
        setPadding(DisplayUnits.dpToPx(getContext(), 5), DisplayUnits.dpToPx(getContext(), 5), DisplayUnits.dpToPx(getContext(), 5), DisplayUnits.dpToPx(getContext(), 5));
        // Toggles a clicked node's direct children, showing all of them when none was VISIBLE and
        // hiding all of them otherwise, unless the interceptor blocks the click or collapseOnClick
        // is off.
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                do {
                    if ((v instanceof Node) == false) {
                        break;
                    }
                    Node node = (Node) v;
                    boolean blocking = false;
                    if (clickInterceptor != null) {
                        blocking = clickInterceptor.blocksClick(node);
                    }
                    if (blocking) {
                        break;
                    }
                    if (collapseOnClick == false) {
                        break;
                    }
                    boolean areHidden = areChildrenHidden(node);
                    // The node's position before the toggle, compared with its position after the
                    // synchronous relayout below.
                    int nodeX = node.getLeft();
                    int nodeY = node.getTop();
                    setChildrenVisible(node, areHidden);
                    // Measured and laid out now, so the node's bounds reflect the toggle.
                    measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
                    layout(getLeft(), getTop(), getRight(), getBottom());
                    // Shifting the scroll by the node's movement keeps the node in place: a node
                    // at left 300 that lands at 260 lowers scrollX by 40, and the next layout puts
                    // it back at 300. setScroll clamps, so near a scroll limit the node may still
                    // move.
                    int x = scrollX + (node.getLeft() - nodeX);
                    int y = scrollY + (node.getTop() - nodeY);
                    setScroll(x, y);
                } while(false);
            }
        };

        // Starts a drag from a Node unless it is blocked or dragEnabled is off: records the start
        // position and the original slot, marks the node, and sets isScrolling so
        // onInterceptTouchEvent takes over the next move from the node. It consumes the long click
        // for every Node and shows a toast with the text when the node's first child is a
        // TextView, whether or not the drag began.
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if ((v instanceof Node) == false) {
                    return false;
                }
                Node node = (Node) v;
                do {
                    boolean blocking = false;
                    if (longClickInterceptor != null) {
                        blocking = longClickInterceptor.blocksLongClick(node);
                    }
                    if (blocking) {
                        break;
                    }
                    if (dragEnabled == false) {
                        break;
                    }
                    draggedNode = node;
                    dragStartX = draggedNode.getLeft();
                    dragStartY = draggedNode.getTop();
                    // Captured before any removal, so the index counts the node itself; after the
                    // node is taken out on drop, the same index points at the sibling that
                    // followed it, which puts the node back in its old slot.
                    dropPosition = new DropPosition(TreeLayout.this, draggedNode);
                    draggedNode.dragging = true;
                    isScrolling = true;
                    scrollbarVisible = true;
                    scrollStartX = scrollX;
                    scrollStartY = scrollY;

                    requestLayout();
                } while(false);

                if ((node.getChildCount() > 0) && (node.getChildAt(0) instanceof TextView)) {
                    TextView textView = (TextView) node.getChildAt(0);
                    Toast.makeText(getContext(), textView.getText() + " long click", Toast.LENGTH_SHORT).show();
                }

                return true;
            }
        };
    }

    /**
     * Zero when the content fits inside the view, so setScroll then pins the scroll to 0.
     */
    private int getMaxScrollX() {
        int delta = contentWidth - getWidth();
        return delta < 0 ? 0 : delta;
    }

    private int getMaxScrollY() {
        int delta = contentHeight - getHeight();
        return delta < 0 ? 0 : delta;
    }

    /**
     * In right-to-left locales END counts as the start side and START as the end: with rightToLeft
     * set and END gravity, this returns true.
     */
    private boolean isGravityStart() {
        if (rightToLeft) {
            return horizontalGravity == Gravity.END;
        }
        return horizontalGravity == Gravity.START;
    }

    private boolean isGravityEnd() {
        if (rightToLeft) {
            return horizontalGravity == Gravity.START;
        }
        return horizontalGravity == Gravity.END;
    }

    /**
     * Compares the Euclidean length truncated to an int: with slop 16, a move of 12 by 11 is
     * 16.28, truncated to 16, which is not beyond the slop.
     */
    private boolean isBeyondTouchSlop(float dx, float dy) {
        int delta = (int)Math.sqrt(dx*dx + dy*dy);
        return delta > touchSlop;
    }

    /**
     * Places node inside its cell and returns the top-left it used. In HORIZONTAL orientation the
     * cell is nodeWidth wide, the widest sibling, so horizontal gravity shifts x: nodeWidth 120, a
     * measured 80 and center gravity add 20. In VERTICAL orientation vertical gravity shifts y
     * inside nodeHeight the same way. The other coordinate is used as passed.
     */
    private int[] layoutNode(Node node, int start, int top) {
        int x = start;
        int y = top;
        if (orientation == Orientation.HORIZONTAL) {
            if (isGravityStart() == false) {
                if (isGravityEnd()) {
                    x += node.nodeWidth - node.getMeasuredWidth();
                }
                else {
                    x += (node.nodeWidth - node.getMeasuredWidth())/2;
                }
            }
        }
        else {
            if (verticalGravity != Gravity.TOP) {
                if (verticalGravity == Gravity.BOTTOM) {
                    y += node.nodeHeight - node.getMeasuredHeight();
                }
                else {
                    y += (node.nodeHeight - node.getMeasuredHeight())/2;
                }
            }
        }

        node.layout(x, y, x + node.getMeasuredWidth(), y + node.getMeasuredHeight());
        return new int[]{x, y};
    }

    /**
     * Places node's children and, through recursion, all their descendants, but not node itself;
     * start and top are where the children's cells begin, and the return is the absolute
     * coordinate of node's center line along the sibling axis, which the caller uses to place
     * node. For each visible child it recurses first, then places the child on the center line
     * cached by measureSubtree, records a Connection at the child's near edge, and advances by the
     * child's subtree extent plus spacing.
     */
    private int layoutSubtree(Node node, int start, int top) {
        int x = start;
        int y = top;

        Node parent = node.parent;
        String t = "";
        do {
            if (node.getChildCount() == 0) {
                break;
            }
            if ((node.getChildAt(0) instanceof TextView) == false) {
                break;
            }
            TextView view = (TextView)node.getChildAt(0);
            t = view.getText().toString();
        } while(false);
        int h = node.getMeasuredHeight();
        int w = node.getMeasuredWidth();
        boolean visible = node.isVisible();

        // The dragged node is taken out of its old parent's children here, with its descendants
        // collapsed, so the siblings close the gap while it is carried.
        ArrayList<Node> nodes = getChildNodes(node, false);
        if ((draggedNode != null) && (nodes.contains(draggedNode))) {
            hideSubtree(draggedNode);
            nodes.remove(draggedNode);
        }
        if (orientation == Orientation.HORIZONTAL) {
            // A leaf's center line is the middle of its own box, which lets layoutNodeInView
            // recover the top of a root that has no children.
            if (nodes.size() == 0) {
                return y + node.getMeasuredHeight()/2;
            }
            else {
                do {
                    // TOP gravity: children start where the first child's cached center meets
                    // node's center line, px = y + centerY - first.centerY, and run downward.
                    if (verticalGravity == Gravity.TOP) {
                        ConnectorLines lines = new ConnectorLines(node, new Point());
                        connectorLines.add(lines);
                        int px = node.centerY + y - nodes.get(0).centerY;
                        for (int i = 0; i < nodes.size(); ++i) {
                            Node child = nodes.get(i);
                            // Hidden children, together with their whole subtrees, are collapsed
                            // to empty bounds so they are neither drawn nor hit.
                            if (child.isVisible() == false) {
                                child.layout(0, 0, 0, 0);
                                hideSubtree(child);
                                continue;
                            }
                            // Grandchildren start one column further on: this child's column left,
                            // plus the shared column width, plus the spacing.
                            int cx = x + child.nodeWidth + horizontalSpacing;
                            layoutSubtree(child, cx, px);
                            int[] super_x_y;
                            super_x_y = layoutNode(child, x, px + child.centerY - child.getMeasuredHeight()/2);
                            int nx = super_x_y[0];
                            int ny = super_x_y[1] + child.getMeasuredHeight()/2;
                            // The connection point is the child's left edge at its vertical
                            // middle, where its incoming line ends.
                            lines.add(new ConnectorLines.Connection(child, new Point(nx, ny)));
                            px += child.subtreeHeight + verticalSpacing;
                        }
                        // The anchor is the right edge of node's own cell, one spacing left of the
                        // children's column, corrected by how far gravity shifted node inside its
                        // cell: the full slack for start, none for end, half for center.
                        if (isGravityStart()) {
                            lines.anchor = new Point(x - horizontalSpacing - (node.nodeWidth - node.getMeasuredWidth()), y + node.centerY);
                        } else if (isGravityEnd()) {
                            lines.anchor = new Point(x - horizontalSpacing, y + node.centerY);
                        } else {
                            lines.anchor = new Point(x - horizontalSpacing - (node.nodeWidth - node.getMeasuredWidth())/2, y + node.centerY);
                        }
                        return y + node.centerY;
                    }
                    // BOTTOM gravity walks the children from last to first, starting below the
                    // last child's subtree so that its center line meets node's, and subtracts
                    // each subtree height before placing that child.
                    if (verticalGravity == Gravity.BOTTOM) {
                        ConnectorLines lines = new ConnectorLines(node, new Point());
                        connectorLines.add(lines);
                        int px = y + node.centerY - nodes.get(nodes.size() - 1).centerY + nodes.get(nodes.size() - 1).subtreeHeight;
                        for (int i = nodes.size() - 1; i >= 0; --i) {
                            Node child = nodes.get(i);
                            if (child.isVisible() == false) {
                                child.layout(0, 0, 0, 0);
                                hideSubtree(child);
                                continue;
                            }

                            px -= child.subtreeHeight;

                            int cx = x + child.nodeWidth + horizontalSpacing;
                            layoutSubtree(child, cx, px);
                            int[] super_x_y;
                            super_x_y = layoutNode(child, x, px + child.centerY - child.getMeasuredHeight()/2);
                            int nx = super_x_y[0];
                            int ny = super_x_y[1] + child.getMeasuredHeight()/2;
                            lines.add(new ConnectorLines.Connection(child, new Point(nx, ny)));
                            px -= verticalSpacing;
                        }
                        if (isGravityStart()) {
                            lines.anchor = new Point(x - horizontalSpacing - (node.nodeWidth - node.getMeasuredWidth()), y + node.centerY);
                        } else if (isGravityEnd()) {
                            lines.anchor = new Point(x - horizontalSpacing, y + node.centerY);
                        } else {
                            lines.anchor = new Point(x - horizontalSpacing - (node.nodeWidth - node.getMeasuredWidth())/2, y + node.centerY);
                        }
                        return y + node.centerY;
                    }
                    // CENTER gravity starts at the top of node's subtree and, when node is taller
                    // than its children block, pushes them down by half the difference so they sit
                    // around its middle.
                    ConnectorLines lines = new ConnectorLines(node, new Point());
                    connectorLines.add(lines);
                    int px = y;
                    if (node.getMeasuredHeight() > node.childrenHeight) {
                        px += (node.getMeasuredHeight() - node.childrenHeight)/2;
                    }
                    for (Node child : nodes) {
                        if (child.isVisible() == false) {
                            child.layout(0, 0, 0, 0);
                            hideSubtree(child);
                            continue;
                        }
                        int cx = x + child.nodeWidth + horizontalSpacing;
                        layoutSubtree(child, cx, px);
                        int[] super_x_y;
                        super_x_y = layoutNode(child, x, px + child.centerY - child.getMeasuredHeight() / 2);
                        int nx = super_x_y[0];
                        int ny = super_x_y[1] + child.getMeasuredHeight() / 2;
                        lines.add(new ConnectorLines.Connection(child, new Point(nx, ny)));
                        px += child.subtreeHeight + verticalSpacing;
                    }
                    if (isGravityStart()) {
                        lines.anchor = new Point(x - horizontalSpacing - (node.nodeWidth - node.getMeasuredWidth()), y + node.centerY);
                    } else if (isGravityEnd()) {
                        lines.anchor = new Point(x - horizontalSpacing, y + node.centerY);
                    } else {
                        lines.anchor = new Point(x - horizontalSpacing - (node.nodeWidth - node.getMeasuredWidth())/2, y + node.centerY);
                    }
                    return y + node.centerY;
                } while(false);
            }
        }
        else {
            // VERTICAL orientation mirrors the code above with the axes swapped: children sit one
            // row below, siblings advance left to right, horizontal gravity picks the first child,
            // last child or middle, and the anchor is the bottom edge of node's own cell.
            if (nodes.size() == 0) {
                return x + node.getMeasuredWidth()/2;
            }
            else {
                do {
                    if (isGravityStart()) {
                        ConnectorLines lines = new ConnectorLines(node, new Point());
                        connectorLines.add(lines);
                        int px = x + node.centerX - nodes.get(0).centerX;
                        for (int i = 0; i < nodes.size(); ++i) {
                            Node child = nodes.get(i);
                            if (child.isVisible() == false) {
                                child.layout(0, 0, 0, 0);
                                hideSubtree(child);
                                continue;
                            }
                            int cy = y + child.nodeHeight + verticalSpacing;
                            layoutSubtree(child, px, cy);
                            int[] super_x_y;
                            super_x_y = layoutNode(child, px + child.centerX - child.getMeasuredWidth()/2, y);
                            int nx = super_x_y[0] + child.getMeasuredWidth()/2;
                            int ny = super_x_y[1];
                            lines.add(new ConnectorLines.Connection(child, new Point(nx, ny)));
                            px += child.subtreeWidth + horizontalSpacing;
                        }
                        if (verticalGravity == Gravity.TOP) {
                            lines.anchor = new Point(x + node.centerX, y - verticalSpacing - (node.nodeHeight - node.getMeasuredHeight()));
                        }
                        else if (verticalGravity == Gravity.BOTTOM) {
                            lines.anchor = new Point(x + node.centerX, y - verticalSpacing);
                        }
                        else {
                            lines.anchor = new Point(x + node.centerX, y - verticalSpacing - (node.nodeHeight - node.getMeasuredHeight())/2);
                        }
                        return x + node.centerX;
                    }
                    if (isGravityEnd()) {
                        ConnectorLines lines = new ConnectorLines(node, new Point());
                        connectorLines.add(lines);
                        int px = x + node.centerX - nodes.get(nodes.size() - 1).centerX + nodes.get(nodes.size() - 1).subtreeWidth;
                        for (int i = nodes.size() - 1; i >= 0; --i) {
                            Node child = nodes.get(i);
                            if (child.isVisible() == false) {
                                child.layout(0, 0, 0, 0);
                                hideSubtree(child);
                                continue;
                            }

                            px -= child.subtreeWidth;

                            int cy = y + child.nodeHeight + verticalSpacing;
                            layoutSubtree(child, px, cy);
                            int[] super_x_y;
                            super_x_y = layoutNode(child, px + child.centerX - child.getMeasuredWidth()/2, y);
                            int nx = super_x_y[0] + child.getMeasuredWidth()/2;
                            int ny = super_x_y[1];
                            lines.add(new ConnectorLines.Connection(child, new Point(nx, ny)));
                            px -= horizontalSpacing;
                        }
                        if (verticalGravity == Gravity.TOP) {
                            lines.anchor = new Point(x + node.centerX, y - verticalSpacing - (node.nodeHeight - node.getMeasuredHeight()));
                        }
                        else if (verticalGravity == Gravity.BOTTOM) {
                            lines.anchor = new Point(x + node.centerX, y - verticalSpacing);
                        }
                        else {
                            lines.anchor = new Point(x + node.centerX, y - verticalSpacing - (node.nodeHeight - node.getMeasuredHeight())/2);
                        }
                        return x + node.centerX;
                    }
                    ConnectorLines lines = new ConnectorLines(node, new Point());
                    connectorLines.add(lines);
                    int px = x;
                    if (node.getMeasuredWidth() > node.childrenWidth) {
                        px += (node.getMeasuredWidth() - node.childrenWidth)/2;
                    }
                    for (Node child : nodes) {
                        if (child.isVisible() == false) {
                            child.layout(0, 0, 0, 0);
                            hideSubtree(child);
                            continue;
                        }
                        int cy = y + child.nodeHeight + verticalSpacing;
                        layoutSubtree(child, px, cy);
                        int[] super_x_y;
                        super_x_y = layoutNode(child, px + child.centerX - child.getMeasuredWidth() / 2, y);
                        int nx = super_x_y[0] + child.getMeasuredWidth() / 2;
                        int ny = super_x_y[1];
                        lines.add(new ConnectorLines.Connection(child, new Point(nx, ny)));
                        px += child.subtreeWidth + horizontalSpacing;
                    }
                    if (verticalGravity == Gravity.TOP) {
                        lines.anchor = new Point(x + node.centerX, y - verticalSpacing - (node.nodeHeight - node.getMeasuredHeight()));
                    }
                    else if (verticalGravity == Gravity.BOTTOM) {
                        lines.anchor = new Point(x + node.centerX, y - verticalSpacing);
                    }
                    else {
                        lines.anchor = new Point(x + node.centerX, y - verticalSpacing - (node.nodeHeight - node.getMeasuredHeight())/2);
                    }
                    return x + node.centerX;
                } while(false);
            }
        }
    }

    /**
     * Collapses every descendant of node, depth first, to empty bounds so they are neither drawn
     * nor hit; node itself is left as it is.
     */
    private void hideSubtree(Node node) {
        do {
            ArrayList<Node> nodes = getChildNodes(node, false);
            for (Node child: nodes) {
                child.layout(0, 0, 0, 0);
                hideSubtree(child);
            }
        } while(false);
    }

    /**
     * Lays out a root: its subtree first, which yields the root's center line, then the root half
     * its size back from that line. With a returned center of 300 and a height of 60 in HORIZONTAL
     * orientation, the top is 270. A root lying wholly outside the view is collapsed to empty
     * bounds, while its descendants keep the positions just given.
     */
    private void layoutNodeInView(Node node, int x, int y) {
        int w = node.getMeasuredWidth();
        int h = node.getMeasuredHeight();
        if (orientation == Orientation.HORIZONTAL) {
            y = layoutSubtree(node, x + node.getMeasuredWidth() + horizontalSpacing, y) - node.getMeasuredHeight()/2;
            if ((x > getWidth()) || (y > getHeight()) || (x + node.getMeasuredWidth() < 0) || (y + node.getMeasuredHeight() < 0)) {
                node.layout(0, 0, 0, 0);
                return;
            }
            node.layout(x, y, x + node.getMeasuredWidth(), y + node.getMeasuredHeight());
        }
        else {
            x = layoutSubtree(node, x, y + node.getMeasuredHeight() + verticalSpacing) - node.getMeasuredWidth()/2;
            if ((x > getWidth()) || (y > getHeight()) || (x + node.getMeasuredWidth() < 0) || (y + node.getMeasuredHeight() < 0)) {
                node.layout(0, 0, 0, 0);
                return;
            }
            node.layout(x, y, x + node.getMeasuredWidth(), y + node.getMeasuredHeight());
        }
    }

    /**
     * Starting at -verticalSpacing cancels the spacing that computeSubtreeHeight adds for node's
     * own row.
     */
    private int getSubtreeHeight(Node node) {
        return computeSubtreeHeight(node, -verticalSpacing);
    }

    /**
     * Each level adds verticalSpacing and that level's shared nodeHeight to partial, and the
     * result is the maximum over all visible branches, leaving out the dragged node: rows of 40
     * and 30 with spacing 25 give -25 + 25 + 40 = 40 at the root and 40 + 25 + 30 = 95 below it.
     */
    private int computeSubtreeHeight(Node node, int partial) {
        int h = partial + verticalSpacing + node.nodeHeight;
        ArrayList<Node> nodes = getChildNodes(node, true);
        if ((draggedNode != null) && (nodes.contains(draggedNode))) {
            nodes.remove(draggedNode);
        }
        for (Node child : nodes) {
            int placeholder = computeSubtreeHeight(child, partial + verticalSpacing + node.nodeHeight);
            if (placeholder > h) {
                h = placeholder;
            }
        }
        return h;
    }

    /**
     * Width counterpart for HORIZONTAL orientation, chaining the shared nodeWidth column widths
     * with horizontalSpacing between levels.
     */
    private int getSubtreeWidth(Node node) {
        return computeSubtreeWidth(node, -horizontalSpacing);
    }

    private int computeSubtreeWidth(Node node, int partial) {
        int h = partial + horizontalSpacing + node.nodeWidth;
        ArrayList<Node> nodes = getChildNodes(node, true);
        if ((draggedNode != null) && (nodes.contains(draggedNode))) {
            nodes.remove(draggedNode);
        }
        for (Node child : nodes) {
            int placeholder = computeSubtreeWidth(child,  partial + horizontalSpacing + node.nodeWidth);
            if (placeholder > h) {
                h = placeholder;
            }
        }
        return h;
    }

    /**
     * Post-order pass over visible nodes that fills in each node's subtree size and center offset
     * and its children's shared cell size, returning the deepest level reached. A hidden node
     * returns 0 and keeps its old caches; layout skips hidden nodes. A leaf's subtree is just its
     * own measured box, with the center in the middle.
     */
    private int measureSubtree(Node node, int level) {
        int deepestLevel = level;
        String t = "";
        do {
            if (node.getChildCount() == 0) {
                break;
            }
            if ((node.getChildAt(0) instanceof TextView) == false) {
                break;
            }
            TextView view = (TextView)node.getChildAt(0);
            t = view.getText().toString();
        } while(false);
        if (node.isVisible() == false) {
            return 0;
        }
        int width = node.getMeasuredWidth();
        int height = node.getMeasuredHeight();

        ArrayList<Node> nodes = getChildNodes(node, true);
        if ((draggedNode != null) && (nodes.contains(draggedNode))) {
            nodes.remove(draggedNode);
        }
        if (orientation == Orientation.HORIZONTAL) {
            if (nodes.size() == 0) {
                node.subtreeWidth = node.getMeasuredWidth();
                node.subtreeHeight = node.getMeasuredHeight();
                node.centerY = node.getMeasuredHeight()/2;
                node.centerX = node.getMeasuredWidth()/2;
                return deepestLevel;
            }
            // Every visible child gets the widest sibling's measured width as its column width
            // before its own subtree is measured, so siblings line up in one column.
            Node first = nodes.get(0);
            Node last = nodes.get(nodes.size() - 1);
            int nodeWidth = 0;
            for (Node child: nodes) {
                if (child.getMeasuredWidth() > nodeWidth) {
                    nodeWidth = child.getMeasuredWidth();
                }
            }
            int childrenHeight = 0;
            for (Node child : nodes) {
                child.nodeWidth = nodeWidth;
                int placeholder = measureSubtree(child, level + 1);
                if (placeholder > deepestLevel) {
                    deepestLevel = placeholder;
                }
                // childrenHeight ends up as the children's stacked subtree heights plus one
                // verticalSpacing between each pair.
                childrenHeight += child.subtreeHeight;
            }
            if (nodes.size() > 1) {
                childrenHeight += (nodes.size() - 1)*verticalSpacing;
            }

            // TOP: node's center sits on the first child's center, so the subtree reaches above it
            // by the larger of half node's height and first.centerY, and below it by the larger of
            // half its height and the rest of the children block. Height 40, first.centerY 30 and
            // childrenHeight 200 give centerY 30 and subtreeHeight 30 + 170 = 200.
            if (verticalGravity == Gravity.TOP) {
                node.subtreeHeight = Math.max(height/2, first.centerY) + Math.max(height/2, childrenHeight - first.centerY);
                node.centerY = Math.max(height/2, first.centerY);
            }
            else if (verticalGravity == Gravity.BOTTOM) {
                // BOTTOM mirrors TOP, measuring from the last child's center to the bottom of the
                // children block.
                node.subtreeHeight = Math.max(height/2, last.subtreeHeight - last.centerY) + Math.max(height/2, childrenHeight - (last.subtreeHeight - last.centerY));
                node.centerY = node.subtreeHeight - Math.max(height/2, last.subtreeHeight - last.centerY);
            }
            else {
                // CENTER: node's center lies midway between the first and last children's centers,
                // each shifted by half the gap when node is taller than its children. Children
                // with subtree heights 60 and 80, centers 30 and 40, spacing 25 and a 40-high node
                // give childrenHeight 165, a = 30, b = 165 - 80 + 40 = 125 and centerY 77.
                node.subtreeHeight = Math.max(height, childrenHeight);
                int gap = height > childrenHeight ? height - childrenHeight : 0;
                int a = first.centerY + gap/2;
                int b = node.subtreeHeight - gap/2 - last.subtreeHeight + last.centerY;
                node.subtreeHeight = Math.max(height, childrenHeight);
                node.centerY = (a + b)/2;
            }
            // The extent along the depth axis comes from the separate width walk, which adds the
            // shared column widths level by level.
            node.subtreeWidth = getSubtreeWidth(node);
            node.childrenHeight = childrenHeight;
        }
        else {
            if (nodes.size() == 0) {
                node.subtreeWidth = node.getMeasuredWidth();
                node.subtreeHeight = node.getMeasuredHeight();
                node.centerY = node.getMeasuredHeight()/2;
                node.centerX = node.getMeasuredWidth()/2;
                return deepestLevel;
            }

            Node first = nodes.get(0);
            Node last = nodes.get(nodes.size() - 1);
            // This branch mirrors the one above for VERTICAL orientation: shared row heights,
            // children side by side, and horizontal gravity choosing the first child, the last
            // child or the middle for centerX.
            int nodeHeight = 0;
            for (Node child: nodes) {
                if (child.getMeasuredHeight() > nodeHeight) {
                    nodeHeight = child.getMeasuredHeight();
                }
            }
            int childrenWidth = 0;
            for (Node child : nodes) {
                child.nodeHeight = nodeHeight;
                int placeholder = measureSubtree(child, level + 1);
                if (placeholder > deepestLevel) {
                    deepestLevel = placeholder;
                }
                childrenWidth += child.subtreeWidth;
            }
            if (nodes.size() > 1) {
                childrenWidth += (nodes.size() - 1)*horizontalSpacing;
            }

            if (isGravityStart()) {
                node.subtreeWidth = Math.max(width/2, first.centerX) + Math.max(width/2, childrenWidth - first.centerX);
                node.centerX = Math.max(width/2, first.centerX);
            }
            else if (isGravityEnd()) {
                node.subtreeWidth = Math.max(width/2, last.subtreeWidth - last.centerX) + Math.max(width/2, childrenWidth - (last.subtreeWidth - last.centerX));
                node.centerX = node.subtreeWidth - Math.max(width/2, last.subtreeWidth - last.centerX);
            }
            else {
                node.subtreeWidth = Math.max(width, childrenWidth);
                int gap = width > childrenWidth ? width - childrenWidth : 0;
                int a = first.centerX + gap/2;
                int b = node.subtreeWidth - gap/2 - last.subtreeWidth + last.centerX;
                node.subtreeWidth = Math.max(width, childrenWidth);
                node.centerX = (a + b)/2;
            }
            node.subtreeHeight = getSubtreeHeight(node);
            node.childrenWidth = childrenWidth;
        }

        return deepestLevel;
    }

    /**
     * While a node is dragged the scroll stays put and only a relayout is requested, which moves
     * the node with the finger. Otherwise the pan target is scrollStart - dragDelta +
     * scrollOffset, and any overshoot past 0 or the maximum is folded into scrollOffset: start 100
     * and delta 150 give -50, so the offset becomes 50 and the scroll 0; when the finger backs off
     * to delta 140, 100 - 140 + 50 = 10 moves off the edge at once.
     */
    private void applyDragScroll() {
        int border = 0;
        int maxScrollX = getMaxScrollX();
        int maxScrollY = getMaxScrollY();
        do {
            if (draggedNode != null) {
                // While a node is dragged, only relayout it.
                requestLayout();
                break;
            }
            if (scrollStartX - dragDeltaX + scrollOffsetX < border) {
                scrollOffsetX = -scrollStartX + dragDeltaX;
            }
            if (scrollStartX - dragDeltaX + scrollOffsetX > maxScrollX) {
                scrollOffsetX = maxScrollX - scrollStartX + dragDeltaX;
            }
            if (scrollStartY - dragDeltaY + scrollOffsetY < border) {
                scrollOffsetY = -scrollStartY + dragDeltaY;
            }
            if (scrollStartY - dragDeltaY + scrollOffsetY > maxScrollY) {
                scrollOffsetY = maxScrollY - scrollStartY + dragDeltaY;
            }
            setScroll((int)(scrollStartX - dragDeltaX + scrollOffsetX), (int)(scrollStartY - dragDeltaY + scrollOffsetY));
        } while(false);
    }

    /**
     * Clamps to the current content limits and schedules a layout, which is where the new offset
     * takes effect; onLayout clamps again because the content may shrink in between.
     */
    private void setScroll(int x, int y) {
        if (x < 0) {
            x = 0;
        }
        if (x > getMaxScrollX()) {
            x = getMaxScrollX();
        }
        if (y < 0) {
            y = 0;
        }
        if (y > getMaxScrollY()) {
            y = getMaxScrollY();
        }
        scrollX = x;
        scrollY = y;
        requestLayout();
    }

    /**
     * A Node passes through unchanged; any other view is wrapped in a new Node with wrap-content
     * params.
     */
    private Node asNode(View view) {
        if (view instanceof Node) {
            return (Node)view;
        }
        Node node = new Node(getContext());
        node.setLayoutParams(new ViewGroup.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        ));
        node.addView(view);
        return node;
    }

    /**
     * Appends a Node to the end of the child list, making it the last child of parent. A parent
     * that is null or not a child of this layout makes it a root instead. Views that are not Nodes
     * are ignored. It calls the plain ViewGroup add, skipping the index handling in this class's
     * addView overloads.
     */
    public void addChildNode(View view, Node parent) {
        do {
            if ((view instanceof Node) == false) {
                break;
            }
            Node node = (Node)view;
            node.parent = parent;
            if (isAttached(parent) == false) {
                node.parent = null;
            }
            node.setOnClickListener(clickListener);
            node.setOnLongClickListener(longClickListener);
            super.addView(node);
        } while(false);
    }

    /**
     * Inserts at the child-list position of the sibling that currently holds index, so the node
     * lands just before it; an index at or past the sibling count appends to the end. With
     * siblings at positions 2 and 5, index 1 inserts at 5. A non-null parent that is not attached,
     * or a negative index, adds nothing, though the parent link and listeners are already set by
     * then.
     */
    public void addChildNodeAt(View view, Node parent, int index) {
        do {
            if ((view instanceof Node) == false) {
                break;
            }
            Node node = (Node)view;
            node.parent = parent;
            node.setOnClickListener(clickListener);
            node.setOnLongClickListener(longClickListener);
            if ((parent != null) && (isAttached(parent) == false)) {
                break;
            }
            if (index < 0) {
                break;
            }
            int siblingIndex = -1;
            for (int i = 0; i < getChildCount(); ++i) {
                Node child = getChildAt(i);
                if (Objects.equals(child.parent, parent)) {
                    ++siblingIndex;
                }
                if (siblingIndex == index) {
                    super.addView(node, i);
                    return;
                }
            }
            super.addView(node);
        } while(false);
    }

    /**
     * Root level is 0; hidden or unattached nodes give -1.
     */
    public int getNodeLevel(Node node) {
        return countAncestors(node, 0, true);
    }

    /**
     * Narrowed to Node so the loops in this class can read tree fields directly; a child that is
     * not a Node gives null.
     */
    @Override
    public Node getChildAt(int index) {
        View view = super.getChildAt(index);
        if (view instanceof Node) {
            return (Node)view;
        }
        return null;
    }

    /**
     * Direct children of parent in child order, optionally only the VISIBLE ones. A null parent
     * gives an empty list, so roots cannot be listed this way.
     */
    public ArrayList<Node> getChildNodes(View parent, boolean skipHidden) {
        do {
            if (parent == null) {
                break;
            }
            ArrayList<Node> nodes = new ArrayList<>();
            for (int i = 0; i < getChildCount(); ++i) {
                Node child = getChildAt(i);
                if (skipHidden && (child.isVisible() == false)) {
                    continue;
                }
                if (Objects.equals(child.parent, parent) == false) {
                    continue;
                }
                nodes.add(child);
            }
            return nodes;
        } while(false);
        return new ArrayList<>();
    }

    /**
     * True only for direct children of this layout; a view nested inside a Node gives false.
     */
    public boolean isAttached(View view) {
        return indexOfChild(view) != -1;
    }

    /**
     * Appends a Node with the listeners attached; its parent link is left as it is, so it shows as
     * a root only when that link is null.
     */
    @Override
    public void addView(View view) {
        do {
            if ((view instanceof Node) == false) {
                break;
            }
            view.setOnClickListener(clickListener);
            view.setOnLongClickListener(longClickListener);
            super.addView(view);
        } while(false);
    }

    /**
     * Treats index as a position among roots: -1 and 0 go straight to the child list, and other
     * values insert before the root currently holding that index. With roots at positions 0, 3 and
     * 7, index 2 inserts at 7; an index past the root count appends.
     */
    @Override
    public void addView(View view, int index) {
        do {
            if ((view instanceof Node) == false) {
                break;
            }
            view.setOnClickListener(clickListener);
            view.setOnLongClickListener(longClickListener);
            if (index == -1) {
                super.addView(view, index);
                break;
            }
            if (index == 0) {
                super.addView(view, index);
                break;
            }
            int siblingIndex = -1;
            for (int i = 0; i < getChildCount(); ++i) {
                Node child = getChildAt(i);
                if (child.parent == null) {
                    ++siblingIndex;
                }
                if (siblingIndex == index) {
                    super.addView(view, i);
                    return;
                }
            }
            super.addView(view);
        } while(false);
    }

    /**
     * Passes the size through to ViewGroup; like the other overloads, it attaches the click and
     * long-click listeners and drops views that are not Nodes.
     */
    @Override
    public void addView(View view, int width, int height) {
        do {
            if ((view instanceof Node) == false) {
                break;
            }
            view.setOnClickListener(clickListener);
            view.setOnLongClickListener(longClickListener);
            super.addView(view, width, height);
        } while(false);
    }

    /**
     * The index here is a raw child-list position, unlike in addView(View, int).
     */
    @Override
    public void addView(View view, int index, ViewGroup.LayoutParams params) {
        do {
            if ((view instanceof Node) == false) {
                break;
            }
            view.setOnClickListener(clickListener);
            view.setOnLongClickListener(longClickListener);
            super.addView(view, index, params);
        } while(false);
    }

    /**
     * Layout inflation adds XML children through this overload, so before onFinishInflate views
     * that are not Nodes are kept for it to convert; afterwards they are dropped.
     */
    @Override
    public void addView(View view, ViewGroup.LayoutParams params) {
        do {
            if ((view instanceof Node) == false) {
                if (!inflated) super.addView(view, -1, params);
                break;
            }
            view.setOnClickListener(clickListener);
            view.setOnLongClickListener(longClickListener);
            super.addView(view, params);
        } while(false);
    }

    /**
     * Hides every visible node more than depth levels below a root: with depth 1, roots and their
     * children stay and grandchildren become GONE. Nodes already hidden give level -1 and are
     * skipped, and no node is shown again.
     */
    public void collapseToDepth(int depth) {
        do {
            for (int i = 0; i < getChildCount(); ++i) {
                Node child = getChildAt(i);
                int level = getNodeLevel(child);
                if (level <= depth) {
                    continue;
                }
                child.setVisibility(Node.GONE);
            }
        } while(false);
    }

    /**
     * Connector lines and the drop indicator are drawn first, clipped to the padded area, so nodes
     * paint over them; save and restore keep the clip from reaching the children. The scrollbars
     * come after the children, on top and unclipped.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.clipRect(
                getPaddingLeft(),
                getPaddingTop(),
                getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom()
        );
        paint.setColor(lineColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        for (ConnectorLines lines : connectorLines) {
            lines.draw(this, canvas);
        }
        do {
            if (isScrolling == false) {
                break;
            }
            if (dropTarget == null) {
                break;
            }
            View view = dropTarget.target;
            if (view == null) {
                break;
            }
            paint.setColor(dropIndicatorColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dropIndicatorWidth);

            // The indicator is a line a small gap from the target's side: vertical, beside it, for
            // BEFORE, AFTER and HORIZONTAL CHILD_OF; horizontal, above or below it, for ABOVE,
            // BELOW and VERTICAL CHILD_OF. The zero width or height keeps it one-dimensional.
            int px = 0;
            int py = 0;
            int pw = 0;
            int ph = 0;

            if (dropTarget.side == DropTarget.Side.BEFORE) {
                px = view.getLeft() - DisplayUnits.dpToPx(getContext(), 2);
                py = view.getTop();
                ph = view.getHeight();
            }
            else if (dropTarget.side == DropTarget.Side.AFTER) {
                px = view.getRight() + DisplayUnits.dpToPx(getContext(), 2);
                py = view.getTop();
                ph = view.getHeight();
            }
            else if ((orientation == Orientation.HORIZONTAL) && (dropTarget.side == DropTarget.Side.CHILD_OF)) {
                px = view.getRight() + DisplayUnits.dpToPx(getContext(), 2);
                py = view.getTop();
                ph = view.getHeight();
            }
            else if (dropTarget.side == DropTarget.Side.ABOVE) {
                px = view.getLeft();
                py = view.getTop() - DisplayUnits.dpToPx(getContext(), 2);
                pw = view.getWidth();
            }
            else if ((dropTarget.side == DropTarget.Side.BELOW) || ((orientation == Orientation.VERTICAL) && (dropTarget.side == DropTarget.Side.CHILD_OF))) {
                px = view.getLeft();
                py = view.getBottom() + DisplayUnits.dpToPx(getContext(), 2);
                pw = view.getWidth();
            }
            else {
                break;
            }

            canvas.drawLine(
                    px,
                    py,
                    px + pw,
                    py + ph,
                    paint
            );
        } while(false);
        canvas.restore();

        super.dispatchDraw(canvas);

        do {
            if (scrollbarVisible == false) {
                break;
            }
            if ((contentWidth <= 0) || (contentHeight <= 0)) {
                break;
            }

            int maxScrollX = getMaxScrollX();
            int maxScrollY = getMaxScrollY();

            paint.setColor(scrollbarColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(scrollbarWidth);

            // Each thumb's length is the view size times the visible fraction of the content, and
            // its position scales with scroll over maximum scroll: width 1000 and content 4000
            // give a 250 thumb, and half the maximum scroll puts it at 0.5 * 750 = 375.
            double preX = maxScrollX > 0 ? scrollX/(double)(maxScrollX) : 0.0;
            double preY = maxScrollY > 0 ? scrollY/(double)(maxScrollY) : 0.0;

            int scrollbarW = getWidth();
            int scrollbarH = getHeight();

            if (contentWidth > getWidth()) {
                scrollbarW = getWidth()*getWidth()/contentWidth;
            }
            if (contentHeight > getHeight()) {
                scrollbarH = getHeight()*getHeight()/contentHeight;
            }

            int x = (int)(preX*(getWidth() - scrollbarW));
            // Inset by half the stroke width so the whole stroke lies inside the bottom edge; the
            // vertical bar below does the same at the right edge.
            int y = (int)(getHeight() - scrollbarWidth/2.0f);

            canvas.drawLine(
                    x,
                    y,
                    x + scrollbarW,
                    y,
                    paint
            );

            x = (int)(getWidth() - scrollbarWidth/2.0f);
            y = (int)(preY*(getHeight() - scrollbarH));

            canvas.drawLine(
                    x,
                    y,
                    x,
                    y + scrollbarH,
                    paint
            );
        } while(false);
    }

    /**
     * Draws the dragged node last by swapping it with the final drawing slot: with five children
     * and the node at 1, index 4 draws child 1 and index 1 draws child 4. This is consulted only
     * because initView enabled custom drawing order.
     */
    @Override
    protected int getChildDrawingOrder(int childCount, int index) {
        Node child = getChildAt(index);
        if (draggedNode == null) {
            return super.getChildDrawingOrder(childCount, index);
        }
        // The dragged node is drawn last, swapping places with the last child.
        int drawingIndex = indexOfChild(draggedNode);
        if (Objects.equals(draggedNode, child) == false) {
            if (index == childCount - 1) {
                return drawingIndex;
            }
            return index;
        }
        return childCount - 1;
    }

    /**
     * Value from the last onMeasure.
     */
    public int getDepth() {
        return depth;
    }

    public int getHorizontalGravity() {
        return horizontalGravity;
    }

    public int getVerticalGravity() {
        return verticalGravity;
    }

    /**
     * Converts the XML children after inflation. inflated is set first so that from here on
     * addView(View, LayoutParams) drops views that are not Nodes. The plain ViewGroup count and
     * getter are used because the children are not Nodes yet and the override would return null.
     * Each top-level XML view becomes a root through addViewTree; with no XML children, the layout
     * editor gets a generated sample tree instead.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        inflated = true;
        do {
            if (super.getChildCount() > 0) {
                while (super.getChildCount() > 0) {
                    View view = super.getChildAt(0);
                    super.removeView(view);
                    addViewTree(view, null);
                }
                break;
            }
            if (isInEditMode() == false) {
                break;
            }
            Node node = createSampleNode("1");
            addView(node);
            addChildNode(createSampleNode("11"), node);
            addChildNode(createSampleNode("12"), node);
            Node node3 = createSampleNode("13");
            addChildNode(node3, node);
            addChildNode(createSampleNode("131"), node3);
            Node node32 = createSampleNode("132");
            addChildNode(node32, node3);
            addChildNode(createSampleNode("1321"), node32);
            addChildNode(createSampleNode("1322"), node32);
            addChildNode(createSampleNode("1323"), node32);
            addChildNode(createSampleNode("14"), node);
        } while(false);
    }

    /**
     * Never takes the down, so it reaches the node under the finger and clicks and long clicks
     * still work. A down resets the gesture state. A move of the active pointer is taken over once
     * it passes the slop, or at once when a long click has already set isScrolling, and from then
     * on the rest of the gesture goes to onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean shouldIntercept = false;
        int action = event.getActionMasked();
        int pointerId = event.getPointerId(event.getActionIndex());
        float x = event.getX();
        float y = event.getY();
        do {
            if (pointerId == activePointerId) {
                touchX = x;
                touchY = y;
            }
            if (action == MotionEvent.ACTION_DOWN) {
                edgeScroll = new EdgeScroll();
                velocityTracker.clear();
                activePointerId = pointerId;
                isScrolling = false;
                scrollbarVisible = false;
                touchDownX = x;
                touchDownY = y;
                touchX = x;
                touchY = y;
                dragDeltaX = 0;
                dragDeltaY = 0;
                scrollOffsetX = 0;
                scrollOffsetY = 0;
                handler.removeCallbacks(hideScrollbarRunnable);
                // Remembered so onTouchEvent can tell a gesture that began on a node from one that
                // began on empty space.
                touchedNode = findChildAt(x, y);
                break;
            }
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                break;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                if (pointerId == activePointerId) {
                    dragDeltaX = touchX - touchDownX;
                    dragDeltaY = touchY - touchDownY;
                    if (isScrolling == false) {
                        if (isBeyondTouchSlop(dragDeltaX, dragDeltaY)) {
                            isScrolling = true;
                            scrollbarVisible = true;
                            scrollStartX = scrollX;
                            scrollStartY = scrollY;
                        }
                        else {
                            break;
                        }
                    }
                    shouldIntercept = true;
                    break;
                }
            }
        } while(false);

        return shouldIntercept;
    }

    /**
     * Edge zones are edgeInset thick, capped at a quarter of each dimension: with edgeInset at 50,
     * a 160-wide view gets 40. Scroll is clamped again because the measure pass may have shrunk
     * the content. Roots are placed in child order from the padded, scroll-shifted origin, each
     * advancing it by its subtree extent plus spacing along the sibling axis; other nodes are
     * placed by the recursion, and the dragged node at its pickup position plus the drag delta,
     * with its subtree collapsed.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = getWidth();
        int h = getHeight();
        int inset = Math.min(w/4, edgeInset);
        int inset2 = Math.min(h/4, edgeInset);
        contentBounds.set(inset, inset2, w - inset, h - inset2);

        if (scrollX < 0) {
            scrollX = 0;
        }
        if (scrollX > getMaxScrollX()) {
            scrollX = getMaxScrollX();
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
        if (scrollY > getMaxScrollY()) {
            scrollY = getMaxScrollY();
        }

        // The origin moves opposite to the scroll, so raising scrollX shifts the whole tree left.
        int x = getPaddingLeft() - scrollX;
        int y = getPaddingTop() - scrollY;

        connectorLines.clear();

        for (int i = 0; i < getChildCount(); ++i) {
            Node node = getChildAt(i);
            if (node.isVisible() == false) {
                continue;
            }
            if (node.dragging) {
                int px = (int) (dragStartX + dragDeltaX);
                int py = (int) (dragStartY + dragDeltaY);
                node.layout(px, py, px + node.getMeasuredWidth(), py + node.getMeasuredHeight());
                hideSubtree(node);
            } else if (node.parent == null) {
                // A root shares its cell with no sibling, so its cell is its own measured size.
                node.nodeWidth = node.getMeasuredWidth();
                node.nodeHeight = node.getMeasuredHeight();

                Orientation value = orientation;
                if (value == Orientation.HORIZONTAL) {
                    layoutNodeInView(node, x, y);
                    y += node.subtreeHeight + verticalSpacing;
                } else {
                    layoutNodeInView(node, x, y);
                    x += node.subtreeWidth + horizontalSpacing;
                }
            }
        }
    }

    /**
     * Reports the full spec sizes as its own size, whatever the modes, and measures each visible
     * child against childWidth and childHeight or the ratio bounds. It then measures each visible
     * root's subtree, unless that root is being dragged, summing extents along the sibling axis
     * with spacing between roots and keeping the largest along the depth axis, and adds padding.
     * In HORIZONTAL orientation, roots 200 and 300 high with spacing 25 and padding 5 on each side
     * give contentHeight 535.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode  = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = (int)(childWidthRatio < 0 ? Math.abs(childWidthRatio)*w : childWidthRatio);
        int height = (int)(childHeightRatio < 0 ? Math.abs(childHeightRatio)*h : childHeightRatio);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != VISIBLE) {
                continue;
            }
            int ws = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
            int hs = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
            if (childWidth != ViewGroup.LayoutParams.WRAP_CONTENT) {
                ws = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
            }
            if (childHeight != ViewGroup.LayoutParams.WRAP_CONTENT) {
                hs = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
            }
            child.measure(ws, hs);
        }
        if (orientation == Orientation.HORIZONTAL) {
            int childrenHeight = 0;
            int childrenWidth = 0;
            int childCount = 0;
            int level = 0;
            for (int i = 0; i < getChildCount(); i++) {
                Node node = getChildAt(i);
                if (node.parent != null) {
                    continue;
                }
                if (node.isVisible() == false) {
                    continue;
                }
                if (node.dragging) {
                    continue;
                }
                ++childCount;
                int nodeDepth = measureSubtree(node, 0);
                if (nodeDepth > level) {
                    level = nodeDepth;
                }
                if (node.subtreeWidth > childrenWidth) {
                    childrenWidth = node.subtreeWidth;
                }
                childrenHeight += node.subtreeHeight;
            }
            if (childCount > 1) {
                childrenHeight += (childCount - 1)*verticalSpacing;
            }
            this.contentWidth = getPaddingLeft() + childrenWidth + getPaddingRight();
            this.contentHeight = getPaddingTop() + childrenHeight + getPaddingBottom();
            this.depth = level;
        }
        else {
            int childrenHeight = 0;
            int childrenWidth = 0;
            int childCount = 0;
            int level = 0;
            for (int i = 0; i < getChildCount(); i++) {
                Node node = getChildAt(i);
                if (node.parent != null) {
                    continue;
                }
                if (node.isVisible() == false) {
                    continue;
                }
                if (node.dragging) {
                    continue;
                }
                ++childCount;
                int nodeDepth = measureSubtree(node, 0);
                if (nodeDepth > level) {
                    level = nodeDepth;
                }
                childrenWidth += node.subtreeWidth;
                if (node.subtreeHeight > childrenHeight) {
                    childrenHeight = node.subtreeHeight;
                }
            }
            if (childCount > 1) {
                childrenWidth += (childCount - 1)*horizontalSpacing;
            }
            this.contentWidth = getPaddingLeft() + childrenWidth + getPaddingRight();
            this.contentHeight = getPaddingTop() + childrenHeight + getPaddingBottom();
            this.depth = level;
        }
        // While a node is carried, both content sizes get an extra margin, which widens the scroll
        // range that getMaxScrollX and getMaxScrollY allow.
        if (isScrolling && (draggedNode != null)) {
            contentWidth += DisplayUnits.dpToPx(getContext(), 50);
            contentHeight += DisplayUnits.dpToPx(getContext(), 50);
        }
        setMeasuredDimension(w, h);
    }

    /**
     * Any event first stops a running fling, so touching the content halts it. The result is true
     * only while touchedNode is null: when the down hit no node, and after up or cancel clear it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (flingAnimator.isRunning()) {
            flingAnimator.cancel();
        }
        int action = event.getActionMasked();
        int pointerId = event.getPointerId(event.getActionIndex());
        float x = event.getX();
        float y = event.getY();
        if (pointerId == activePointerId) {
            touchX = x;
            touchY = y;
        }
        velocityTracker.addMovement(event);
        do {
            if (action == MotionEvent.ACTION_DOWN) {
                if (pointerLifted) {
                    return false;
                }
                break;
            }
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                if (pointerLifted) {
                    return false;
                }
                break;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                if (pointerLifted) {
                    return false;
                }
                if (pointerId == activePointerId) {
                    dragDeltaX = touchX - touchDownX;
                    dragDeltaY = touchY - touchDownY;
                    // Without a dragged node, a move only has to pass the slop test before
                    // panning; with one, it updates edge scrolling and the drop target.
                    if (draggedNode == null) {
                        if (isBeyondTouchSlop(dragDeltaX, dragDeltaY)) {
                            if (isScrolling == false) {
                                isScrolling = true;
                                scrollbarVisible = true;
                                scrollStartX = scrollX;
                                scrollStartY = scrollY;
                            }
                        }
                    } else {
                        // Entering an edge zone starts edgeScrollRunnable and leaving all zones
                        // stops it; moving within or between zones only replaces edgeScroll, which
                        // the running loop picks up on its next tick.
                        EdgeScroll scroll = new EdgeScroll(touchX, touchY, contentBounds, getWidth(), getHeight());
                        boolean sameDirection = scroll.isSameAs(edgeScroll);
                        boolean scrollIsNone = (edgeScroll.direction == EdgeScroll.Direction.NONE);
                        boolean newDirectionIsNone = (scroll.direction == EdgeScroll.Direction.NONE);
                        if (sameDirection == false) {
                            edgeScroll = scroll;
                        }
                        if (scrollIsNone && newDirectionIsNone) {
                            handler.removeCallbacks(edgeScrollRunnable);
                        }
                        else if (scrollIsNone || newDirectionIsNone) {
                            if (scrollIsNone) { // Entered an edge zone: start edge scrolling
                                handler.removeCallbacks(edgeScrollRunnable);
                                handler.post(edgeScrollRunnable);
                            }
                            else { // Left the edge zones: stop edge scrolling
                                handler.removeCallbacks(edgeScrollRunnable);
                            }
                        }
                        // Uses the dragged node's bounds from the last layout, which trail the
                        // finger by one layout pass.
                        dropTarget = findDropTarget(
                                draggedNode.getLeft(),
                                draggedNode.getTop(),
                                draggedNode.getRight(),
                                draggedNode.getBottom()
                        );
                    }
                    if (isScrolling) {
                        applyDragScroll();
                    }
                    break;
                }
            }
            // Lifting the active finger while others remain freezes the gesture: scrolling stops,
            // and later events until the final up return false.
            if (action == MotionEvent.ACTION_POINTER_UP) {
                if (pointerLifted) {
                    return false;
                }
                if (pointerId == activePointerId) {
                    pointerLifted = true;
                    isScrolling = false;
                    hideScrollbarLater();
                }
                break;
            }
            // On the final up, a pan gets one last update and a carried node is dropped. The
            // release velocity, in pixels per second and capped at the platform maximum, starts a
            // fling when either axis exceeds the minimum; otherwise the scrollbars hide after a
            // second.
            if (action == MotionEvent.ACTION_UP) {
                touchedNode = null;
                if (isScrolling) {
                    if (pointerLifted == false) {
                        dragDeltaX = touchX - touchDownX;
                        dragDeltaY = touchY - touchDownY;
                        applyDragScroll();
                    }
                }
                if (draggedNode != null) {
                    dropDraggedNode(touchX, touchY);
                }

                edgeScroll = new EdgeScroll();
                isScrolling = false;
                pointerLifted = false;
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                flingVelocityX = velocityTracker.getXVelocity();
                flingVelocityY = velocityTracker.getYVelocity();
                if ((Math.abs(flingVelocityX) > minFlingVelocity) || (Math.abs(flingVelocityY) > minFlingVelocity)) {
                    startFling();
                }
                else {
                    hideScrollbarLater();
                }
                break;
            }
            // Cancel drops a carried node and stops edge scrolling, without starting a fling.
            if (action == MotionEvent.ACTION_CANCEL) {
                touchedNode = null;
                if (draggedNode != null) {
                    dropDraggedNode(touchX, touchY);
                }
                handler.removeCallbacks(edgeScrollRunnable);
                edgeScroll = new EdgeScroll();
                isScrolling = false;
                pointerLifted = false;
                hideScrollbarLater();
                break;
            }
        } while(false);

        return touchedNode == null;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Values other than START, END and CENTER are ignored; a relayout follows because the measured
     * centers and cell offsets depend on gravity.
     */
    public void setHorizontalGravity(int gravity) {
        if ((gravity != Gravity.START) && (gravity != Gravity.END) && (gravity != Gravity.CENTER)) {
            return;
        }
        horizontalGravity = gravity;
        requestLayout();
    }

    /**
     * Same rule, for TOP, BOTTOM and CENTER.
     */
    public void setVerticalGravity(int gravity) {
        if ((gravity != Gravity.TOP) && (gravity != Gravity.BOTTOM) && (gravity != Gravity.CENTER)) {
            return;
        }
        verticalGravity = gravity;
        requestLayout();
    }

    /**
     * Affects direct children only. Deeper nodes keep their own visibility, and layout collapses
     * them anyway while an ancestor is GONE, so showing the children again restores the
     * grandchildren as they were.
     */
    public void setChildrenVisible(Node parent, boolean visible) {
        for (Node child : getChildNodes(parent, false)) {
            if (visible) {
                child.setVisibility(Node.VISIBLE);
            }
            else {
                child.setVisibility(Node.GONE);
            }
        }
    }

    public enum Orientation {
        HORIZONTAL,
        VERTICAL
    }

    /**
     * A parent and sibling index to insert at, where a null parent means the root level and -1
     * means unset; the private form captures where an attached node currently sits and leaves the
     * defaults for a detached one.
     */
    public static class DropPosition {
        public Node parent = null;
        public int index = -1;

        public DropPosition() {
        }

        private DropPosition(TreeLayout layout, Node node) {
            if (layout.isAttached(node) == false) {
                return;
            }
            parent = node.parent;
            index = layout.getSiblingIndex(node);
        }
    }

    /**
     * Connector lines for one parent: anchor is the parent's outgoing edge point, and each
     * Connection is the incoming edge point of one visible child, all in view coordinates from the
     * latest layout.
     */
    public static class ConnectorLines extends ArrayList<ConnectorLines.Connection> {

        public static class Connection {
            public Node node = null;
            public Point point = new Point();

            public Connection(Node node, Point point) {
                this.node = node;
                this.point = point;
            }
        }

        public Node node = null;
        public Point anchor = new Point();

        public ConnectorLines(Node node, Point anchor) {
            this.node = node;
            this.anchor = anchor;
        }
        /**
         * Draws elbows through a trunk line at a, placed along the depth axis halfway across the
         * spacing between parent and children (an x in HORIZONTAL orientation, a y in VERTICAL).
         * One child gets a single path from the anchor via the trunk to the child. Several
         * children with the anchor well inside their span get a stub from the anchor to the trunk
         * and one path per child from the trunk; otherwise every child gets a full path from the
         * anchor, and the corner effect rounds each bend.
         */
        public void draw(TreeLayout layout, Canvas canvas) {
            Path path = layout.path;
            Paint paint = layout.paint;
            CornerPathEffect pathEffect = new CornerPathEffect(layout.cornerRadius);
            DashPathEffect dashPathEffect = new DashPathEffect(new float[]{
                    paint.getStrokeWidth()*4,
                    paint.getStrokeWidth()*4
            }, 0);
            boolean hasCorner = layout.cornerRadius > 0;
            if (layout.orientation == Orientation.HORIZONTAL) {
                if (size() == 0) {
                    return;
                }
                // For every gravity, this lands halfway between the right edge of the parent's
                // cell and the left edge of the children's column; the center case first undoes
                // the anchor's half-slack shift.
                int a = 0;
                if (layout.isGravityStart()) {
                    a = get(0).point.x - layout.horizontalSpacing/2;
                }
                else if (layout.isGravityEnd()) {
                    a = anchor.x + layout.horizontalSpacing/2;
                }
                else {
                    a = anchor.x + (node.nodeWidth - node.getMeasuredWidth())/2 + layout.horizontalSpacing/2;
                }
                if (size() == 1) {
                    Connection connection = get(0);
                    path.rewind();
                    path.moveTo(anchor.x, anchor.y);
                    path.lineTo(a, connection.point.y);
                    path.lineTo(connection.point.x, connection.point.y);
                    paint.setPathEffect(pathEffect);
                    canvas.drawPath(path, paint);
                    return;
                }
                if (isAnchorBetween(layout.orientation, layout.cornerRadius)) {
                    path.rewind();
                    path.moveTo(anchor.x, anchor.y);
                    path.lineTo(a, anchor.y);
                    paint.setPathEffect(pathEffect);
                    canvas.drawPath(path, paint);
                    for (Connection connection : this) {
                        path.rewind();
                        path.moveTo(a, anchor.y);
                        path.lineTo(a, connection.point.y);
                        path.lineTo(connection.point.x, connection.point.y);
                        if (hasCorner) {
                            paint.setPathEffect(pathEffect);
                        } else {
                            paint.setPathEffect(null);
                        }
                        canvas.drawPath(path, paint);
                    }
                    return;
                }
                else {
                    for (Connection connection : this) {
                        path.rewind();
                        path.moveTo(anchor.x, anchor.y);
                        path.lineTo(a, anchor.y);
                        path.lineTo(a, connection.point.y);
                        path.lineTo(connection.point.x, connection.point.y);
                        if (hasCorner) {
                            paint.setPathEffect(pathEffect);
                        } else {
                            paint.setPathEffect(null);
                        }
                        canvas.drawPath(path, paint);
                    }
                    return;
                }
            }
            else {
                if (size() == 0) {
                    return;
                }
                int a = 0;
                if (layout.verticalGravity == Gravity.TOP) {
                    a = get(0).point.y - layout.verticalSpacing/2;
                }
                else if (layout.verticalGravity == Gravity.BOTTOM) {
                    a = anchor.y + layout.verticalSpacing/2;
                }
                else {
                    a = anchor.y + (node.nodeHeight - node.getMeasuredHeight())/2 + layout.verticalSpacing/2;
                }
                if (size() == 1) {
                    Connection connection = get(0);
                    path.rewind();
                    path.moveTo(anchor.x, anchor.y);
                    path.lineTo(connection.point.x, a);
                    path.lineTo(connection.point.x, connection.point.y);
                    paint.setPathEffect(pathEffect);
                    canvas.drawPath(path, paint);
                    return;
                }
                if (isAnchorBetween(layout.orientation, layout.cornerRadius)) {
                    path.rewind();
                    path.moveTo(anchor.x, anchor.y);
                    path.lineTo(anchor.x, a);
                    paint.setPathEffect(pathEffect);
                    canvas.drawPath(path, paint);
                    for (Connection connection : this) {
                        path.rewind();
                        path.moveTo(anchor.x, a);
                        path.lineTo(connection.point.x, a);
                        path.lineTo(connection.point.x, connection.point.y);
                        if (hasCorner) {
                            paint.setPathEffect(pathEffect);
                        } else {
                            paint.setPathEffect(null);
                        }
                        canvas.drawPath(path, paint);
                    }
                    return;
                }
                else {
                    for (Connection connection : this) {
                        path.rewind();
                        path.moveTo(anchor.x, anchor.y);
                        path.lineTo(anchor.x, a);
                        path.lineTo(connection.point.x, a);
                        path.lineTo(connection.point.x, connection.point.y);
                        if (hasCorner) {
                            paint.setPathEffect(pathEffect);
                        } else {
                            paint.setPathEffect(null);
                        }
                        canvas.drawPath(path, paint);
                    }
                    return;
                }
            }
        }
        /**
         * True when there are at least two connections and the anchor lies strictly between the
         * first and last points along the sibling axis, with cornerRadius to spare at each end:
         * radius 7, children at y 100 and 300 and the anchor at 200 give true, while an anchor at
         * 105 gives false.
         */
        public boolean isAnchorBetween(Orientation orientation, int cornerRadius) {
            do {
                if (size() <= 1) {
                    break;
                }
                Connection first = get(0);
                Connection last = get(size() - 1);
                if (orientation == Orientation.HORIZONTAL) {
                    int cr = cornerRadius;
                    return (anchor.y > first.point.y + cr) && (anchor.y < last.point.y - cr);
                }
                int cr = cornerRadius;
                return (anchor.x > first.point.x + cr) && (anchor.x < last.point.x - cr);
            } while(false);
            return false;
        }
    }

    /**
     * Wrapper placed around each displayed view; it carries the tree link and the per-layout
     * caches that measureSubtree writes and layoutSubtree reads.
     */
    public static class Node extends FrameLayout {
        /**
         * Tree parent, null for a root; set by the add methods and compared with Objects.equals in
         * every sibling scan.
         */
        private Node parent = null;
        private boolean dragging = false;
        /**
         * Extent of this node and its visible descendants, leaving out a carried node, as of the
         * last measure pass.
         */
        private int subtreeWidth = 0;
        private int subtreeHeight = 0;
        /**
         * Size of the cell this node shares with its siblings along the depth axis, taken from the
         * widest or tallest sibling's measured size; a root's cell is its own size.
         */
        private int nodeWidth = 0;
        private int nodeHeight = 0;
        /**
         * Sum of the children's subtree extents plus spacing along the sibling axis, used to
         * center the children when this node is larger than they are.
         */
        private int childrenHeight = 0;
        private int childrenWidth = 0;
        /**
         * Offset of this node's center line from the top or left of its subtree.
         */
        private int centerY = 0;
        private int centerX = 0;

        public Node(Context context) {
            super(context);
            colorizeIfEditing();
        }

        /**
         * Only in the layout editor, gives the node a random background color with each channel
         * from 100 to 199.
         */
        private void colorizeIfEditing() {
            do {
                if (isInEditMode() == false) {
                    break;
                }
                int red = (int)(100 + Math.random()*100);
                int green = (int)(100 + Math.random()*100);
                int blue = (int)(100 + Math.random()*100);
                setBackgroundColor(Color.rgb(red, green, blue));
            } while(false);
        }

        /**
         * Only VISIBLE counts, so INVISIBLE nodes are treated like GONE ones throughout layout.
         */
        private boolean isVisible() {
            return getVisibility() == VISIBLE;
        }
    }
}
