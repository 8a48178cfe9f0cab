/*
 * Lays out Node child views as one or more scrollable trees, growing left to right (HORIZONTAL) or
 * downward (VERTICAL), and draws elbow connector lines from each parent to its children. The tree
 * is flat in the view hierarchy: each Node stores its tree parent in parentNode, and siblings are
 * ordered by their index among this layout's children. onMeasure measures every node, then
 * recursively computes each subtree's size and center offset. onLayout uses those values to place
 * the roots and their subtrees, shifted by the scroll offset, and rebuilds the connector list that
 * dispatchDraw paints. Dragging scrolls the content, and a fast release flings it with constant
 * deceleration. A long click picks a node up with its subtree, auto-scrolls near the view edges
 * and drops it at a position found from its bounds; a click toggles its children.
 */
package com.sollanex.layouts;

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

import common.ui.util.DimensionUtils;

import eu.branevex.peakfinder.StyleAttrs;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class TreeLayout extends ViewGroup {

    /**
     * Alphabet from which createLabelView picks random letters to build placeholder words for the
     * edit-mode preview tree.
     */
    private static final String[] LETTERS = {"a","b","c","d","e","f","g","h","i","j","k","l","m","n","o","p","q","r","s","t","u","v","w","x","y","z"};

    /**
     * Lower bound of the per-tick auto-scroll step in edgeScrollRunnable, used at edge distance 0.
     */
    private final int smallGap = DimensionUtils.dpToPx(getContext(),4f);
    /**
     * Upper bound of the per-tick auto-scroll step, reached when the squared edge distance is 1;
     * the step is smallGap + (bigGap - smallGap) * distance².
     */
    private final int bigGap = DimensionUtils.dpToPx(getContext(),40f);

    /**
     * Read once from the default locale when the view is created; isStartAligned and isEndAligned
     * swap START and END when it is true.
     */
    private boolean isRtl =  TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;

    /**
     * The constructor overwrites this default from the style attribute, and parseOrientation turns
     * a missing value into HORIZONTAL.
     */
    private Orientation orientation = Orientation.VERTICAL;
    /**
     * Aligns a node inside its column (nodeWidth) in HORIZONTAL mode, and decides which child the
     * parent lines up with (first, last or middle) in VERTICAL mode.
     */
    private int horizontalGravity = Gravity.CENTER;
    /**
     * Aligns a node inside its row (nodeHeight) in VERTICAL mode, and decides which child the
     * parent lines up with in HORIZONTAL mode.
     */
    private int verticalGravity = Gravity.CENTER;

    /**
     * When not WRAP_CONTENT, onMeasure measures every visible node with this exact width and
     * ignores the ratio-based limit.
     */
    private int childWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int childHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * A negative value is a fraction of this view's own size, used as the AT_MOST limit for each
     * node; a value of zero or more is used as pixels. With -0.7 and a 1000 px wide view, nodes
     * may be at most 700 px wide.
     */
    private float widthRatio = -0.7f;
    private float heightRatio = -0.7f;
    /**
     * Gap between a parent's column and its children's column in HORIZONTAL mode, and between
     * sibling subtrees or root trees in VERTICAL mode.
     */
    private int horizontalSpacing = DimensionUtils.dpToPx(getContext(), 50);
    /**
     * Gap between sibling subtrees or stacked root trees in HORIZONTAL mode, and between a
     * parent's row and its children's row in VERTICAL mode.
     */
    private int verticalSpacing = DimensionUtils.dpToPx(getContext(), 25);

    /**
     * Stroke width and color of the drop-hint line that dispatchDraw draws beside the hinted node
     * while a drag is in progress.
     */
    private int highlightWidth = DimensionUtils.dpToPx(getContext(),3f);
    private int highlightColor = Color.rgb(170,170,170);
    /**
     * Upper bound for the thickness of the auto-scroll edge bands; insetRectTo uses a quarter of
     * the view size when that is smaller.
     */
    private int edgeMargin = DimensionUtils.dpToPx(getContext(), 50);

    /**
     * Scrollbars are drawn only while isScrolling is true, which hideHintRunnable clears after a
     * gesture ends.
     */
    private int scrollbarWidth = DimensionUtils.dpToPx(getContext(), 2.5f);
    private int scrollbarColor = Color.argb(140,170,170,170);

    /**
     * Inner rectangle rebuilt on every onLayout; a touch that falls outside it but inside the view
     * lies in an edge band.
     */
    private RectF insetRect = new RectF();

    private int connectorWidth = DimensionUtils.dpToPx(getContext(),1.5f);
    private int connectorColor = Color.rgb(150,150,150);
    /**
     * Serves both as the CornerPathEffect radius for connector elbows and as the margin
     * isBetweenEnds uses to decide whether the parent sits between its first and last child.
     */
    private int cornerRadius = DimensionUtils.dpToPx(getContext(),7f);

    /**
     * Checked together with the filters: a click toggles children and a long click starts a drag
     * only when the flag is true and the filter does not intercept.
     */
    private boolean clickEnabled = true;
    private boolean longClickEnabled = true;

    /**
     * When set and intercept returns true for a node, the click listener skips the expand or
     * collapse of that node.
     */
    private ClickFilter clickFilter;
    private LongClickFilter longClickFilter;

    /**
     * Reused by findNodeAt so that hit testing allocates no Rect per touch.
     */
    private Rect hitRect = new Rect();

    // Animation properties
    private int friction = 8000;
    /**
     * Drives a fling: it animates an int from 0 to 1000000 linearly over flingDuration, and each
     * update turns the fraction into elapsed seconds for stepFling.
     */
    private ValueAnimator flingAnimator = ValueAnimator.ofFloat();
    /**
     * Cleared on ACTION_DOWN in onInterceptTouchEvent, fed every event in onTouchEvent, and read
     * once on ACTION_UP to decide whether to fling.
     */
    private VelocityTracker velocityTracker = VelocityTracker.obtain();
    /**
     * Distance in px the finger must travel from the down point before a scroll or intercept
     * starts.
     */
    private int touchSlop;
    /**
     * Fling limits in px per second; a release must beat the minimum on some axis, and startFling
     * clamps to the maximum.
     */
    private int minFlingVelocity;
    private int maxFlingVelocity;

    /**
     * Total tree extent plus padding from the last onMeasure; getMaxScrollX/Y subtract the view
     * size from it to bound the scroll offset.
     */
    private int contentWidth = 0;
    private int contentHeight = 0;
    /**
     * Deepest visible level found by the last onMeasure, with roots at level 0.
     */
    private int depth = 0;

    /**
     * Node under the finger at ACTION_DOWN; while it is non-null onTouchEvent reports events as
     * not consumed.
     */
    private Node pressedNode = null;
    /**
     * Node picked up by a long click; it is skipped by measurement and tree layout, laid out under
     * the finger instead, and reinserted by drop.
     */
    private Node draggedNode = null;
    /**
     * Where the dragged node sat when picked up, used by drop when no drop hint is found.
     */
    private Placement dropTarget = null;
    /**
     * Left and top of the dragged node at long-click time; onLayout adds the finger displacement
     * to them.
     */
    private int dragStartX = 0;
    private int dragStartY = 0;

    // Event and gesture data
    private int activePointerId = -1;
    /**
     * Position of ACTION_DOWN; deltaX/Y are measured from it, so they hold the whole displacement
     * of the gesture, not the last step.
     */
    private float touchDownX = 0;
    private float touchDownY = 0;
    private float lastTouchX = 0;
    private float lastTouchY = 0;
    /**
     * Finger displacement since ACTION_DOWN; used both to move the dragged node in onLayout and to
     * scroll in applyDragScroll.
     */
    private float deltaX = 0;
    private float deltaY = 0;
    /**
     * Scroll offset at the moment the drag crossed the slop or the long click started;
     * applyDragScroll scrolls relative to it.
     */
    private float scrollStartX = 0;
    private float scrollStartY = 0;
    /**
     * Correction built up when a drag pushes past a scroll limit, so that reversing direction
     * scrolls back at once instead of first undoing the overshoot.
     */
    private float dragOffsetX = 0;
    private float dragOffsetY = 0;

    // Scrolling
    private int scrollOffsetX = 0;
    /**
     * Kept in [0, getMaxScrollY()] by setScrollOffset and again in onLayout; subtracted from the
     * padding origin when the roots are placed.
     */
    private int scrollOffsetY = 0;

    /**
     * Set when the tracked pointer lifts while another stays down; later events are ignored until
     * ACTION_UP or ACTION_CANCEL clears it.
     */
    private boolean touchLocked = false;
    /**
     * True once the gesture scrolls or drags a node; isScrolling stays true after the gesture so
     * scrollbars remain until hideHintRunnable runs.
     */
    private boolean isDragging = false;
    private boolean isScrolling = false;

    /**
     * False until onFinishInflate, so the views declared in XML reach it and become nodes there.
     */
    private boolean inflated = false;

    /**
     * Release velocity in px per second; startFling negates it so that a positive value means the
     * scroll offset grows.
     */
    private float velocityX = 0;
    private float velocityY = 0;
    /**
     * Fling length in ms, derived in startFling from the faster axis and the constant deceleration
     * friction.
     */
    private int flingDuration = 0;
    /**
     * Scroll offset when the fling started; stepFling adds the travelled distance to it instead of
     * to the current offset.
     */
    private float flingStartScrollX = 0;
    private float flingStartScrollY = 0;

    /**
     * Edge band the finger is in during a node drag; edgeScrollRunnable reads it on every tick, so
     * replacing it changes the speed of a running loop.
     */
    private EdgeZone edgeState = new EdgeZone();

    // State objects
    private ArrayList<Connector> connectors = new ArrayList<>();
    /**
     * Latest drop candidate during a node drag, drawn by dispatchDraw and cleared by drop.
     */
    private DropHint dropHint = null;

    /**
     * Paint and Path are shared by connectors, drop hint and scrollbars, so each drawing step sets
     * color, style and width before use.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path connectorPath = new Path();

    /**
     * Created in initialize on the constructing thread's looper; runs the edge auto-scroll loop
     * and the delayed scrollbar hide.
     */
    private Handler handler;

    public TreeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Touch thresholds come from ViewConfiguration, so they scale with the screen density.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        minFlingVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
        maxFlingVelocity = ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity();

        // Styleable attribute indices
        TypedArray ta = getContext().obtainStyledAttributes(attrs, StyleAttrs.TREE_LAYOUT);
        // The numeric arguments are indices into StyleAttrs.TREE_LAYOUT; each getDimension falls
        // back to the field's current value when the attribute is absent.
        orientation = parseOrientation(ta.getString(6));
        horizontalGravity = parseGravity(ta.getString(4));
        verticalGravity = parseGravity(ta.getString(7));
        childWidth = (int) ta.getDimension(3, childWidth);
        childHeight = (int) ta.getDimension(0, childHeight);
        widthRatio = ta.getDimension(2,widthRatio);
        heightRatio = ta.getDimension(1,heightRatio);
        horizontalSpacing = (int) ta.getDimension(5, horizontalSpacing);
        verticalSpacing = (int) ta.getDimension(8, verticalSpacing);

        // Returns the TypedArray for reuse, so it must come after the last read.
        ta.recycle();

        // Runs last because it creates the handler and padding that touch handling and layout
        // depend on.
        initialize();
    }

    /**
     * Returns a Node unchanged; any other view is wrapped in a new WRAP_CONTENT Node. The view
     * must have no parent yet, since FrameLayout.addView throws otherwise, which is why
     * attachSubtree removes views from their group first.
     */
    private Node asNode(View child) {
        if (child instanceof Node) {
            return (Node) child;
        }

        Node node = new Node(getContext());
        node.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        node.addView(child);
        return node;
    }

    /**
     * Ignores views that are not Nodes. A parent that is null or not a child of this layout makes
     * the node a root. The node is appended last, so it becomes the last sibling, and the
     * listeners are set here because super.addView bypasses the overrides that would set them.
     */
    public void addChildNode(View child, Node parent) {
        if (!(child instanceof Node)) {
            return;
        }

        Node node = (Node) child;
        node.parentNode = parent;

        if (!isAttached(parent)) {
            node.parentNode = null;
        }

        node.setOnClickListener(clickListener);
        node.setOnLongClickListener(longClickListener);
        super.addView(node);
    }

    /**
     * Turns an inflated view hierarchy into nodes: in a ViewGroup with children, the first child
     * becomes the node and each remaining child becomes a subtree under it, expanded the same way.
     * A plain view or an empty group becomes one node. A LinearLayout holding A, B and C yields
     * node A with children B and C.
     */
    private void attachSubtree(View child, Node rootParent) {
        if (child instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) child;

            if (parent.getChildCount() != 0) {
                View root = parent.getChildAt(0);
                // The view is detached before asNode wraps it, because a view may have only one
                // parent.
                parent.removeView(root);

                Node _root = asNode(root);
                addChildNode(_root, rootParent);

                // Always takes index 0 because each removal shifts the rest down, so the children
                // keep their XML order as siblings.
                while (parent.getChildCount() > 0) {
                    View child0 = parent.getChildAt(0);
                    parent.removeView(child0);
                    attachSubtree(child0, _root);
                }

                return;
            }
        }

        addChildNode(asNode(child), rootParent);
    }

    /**
     * Expands a node whose children are all hidden, otherwise collapses it. The layout is measured
     * and laid out at once at the current size so the node's new position can be read, and the
     * scroll shifts by how far it moved. If a collapse moves the node from top 300 to 200, dy is
     * -100 and the scroll drops by 100, which puts the node back under the finger.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view instanceof Node) {
                Node node = (Node) view;

                boolean doClick = clickFilter != null ? !clickFilter.intercept(node) : true;
                if (doClick && clickEnabled) {
                    // A leaf counts as all hidden, so clicking it calls setChildrenVisible on an
                    // empty list and only relayouts.
                    boolean hidden = allChildrenHidden(node);
                    int left = node.getLeft();
                    int top = node.getTop();
                    // Only direct children change; deeper nodes keep their own visibility, so a
                    // re-expanded branch shows its grandchildren as they were before.
                    setChildrenVisible(node, hidden);
                    measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
                    layout(getLeft(), getTop(), getRight(), getBottom());
                    int dx = node.getLeft() - left;
                    int dy = node.getTop() - top;
                    setScrollOffset(scrollOffsetX + dx, scrollOffsetY + dy);
                }
            }
        }
    };

    /**
     * Starts a node drag: it records the node's position and current Placement, marks it dragging
     * so measure and layout treat it apart, and sets the scroll baseline. A Toast with the label
     * follows when the node's first child is a TextView. Returning true for any Node consumes the
     * long click, so no click follows even when the filter intercepted.
     */
    private OnLongClickListener longClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (view instanceof Node) {
                Node node = (Node) view;

                boolean doLongClick = longClickFilter != null ? !longClickFilter.intercept(node) : true;

                if (doLongClick && longClickEnabled) {
                    draggedNode = node;
                    dragStartX = draggedNode.getLeft();
                    dragStartY = draggedNode.getTop();
                    // Taken before any relayout, while the node still sits among its siblings, so
                    // its sibling index is its original one.
                    dropTarget = new Placement(TreeLayout.this, draggedNode);
                    draggedNode.dragging = true;
                    isDragging = true;
                    isScrolling = true;
                    scrollStartX = scrollOffsetX;
                    scrollStartY = scrollOffsetY;
                    requestLayout();
                }

                if (node.getChildCount() > 0) {
                    View child = node.getChildAt(0);
                    if (child instanceof  TextView) {
                        TextView tv = (TextView) child;
                        Toast.makeText(getContext(), tv.getText() + " long click", Toast.LENGTH_SHORT).show();
                    }
                }

                return true;
            }

            return false;
        }
    };

    /**
     * Accepts the full word or its first letter, trimmed and case-insensitive; null and any other
     * text give HORIZONTAL.
     */
    private Orientation parseOrientation(String value) {
        if (value == null) {
            return Orientation.HORIZONTAL;
        }

        value = value.trim().toLowerCase();

        if (value.equals("horizontal") || value.equals("h")) {
            return Orientation.HORIZONTAL;
        } else if (value.equals("vertical") || value.equals("v")) {
            return Orientation.VERTICAL;
        }

        return Orientation.HORIZONTAL;
    }

    /**
     * Accepts start, end, top, bottom or center, or their first letters; null and any other text
     * give CENTER. A value meant for the other axis is stored as given and then takes the centered
     * branches, since the alignment checks only match START/END or TOP/BOTTOM.
     */
    private int parseGravity(String value) {
        if (value == null) {
            return Gravity.CENTER;
        }

        value = value.trim().toLowerCase();

        if (value.equals("start") || value.equals("s")) {
            return Gravity.START;
        } else if (value.equals("end") || value.equals("e")) {
            return Gravity.END;
        } else if (value.equals("top") || value.equals("t")) {
            return Gravity.TOP;
        } else if (value.equals("bottom") || value.equals("b")) {
            return Gravity.BOTTOM;
        } else if (value.equals("center") || value.equals("c")) {
            return Gravity.CENTER;
        }

        return Gravity.CENTER;
    }

    /**
     * Scans every child of the layout and keeps those whose parentNode is parent, so siblings come
     * out in child-index order. Each call walks all children, and measure and layout call it once
     * per node. A null parent yields an empty list, so roots cannot be collected this way.
     */
    public ArrayList<Node> getChildrenOf(View parent, boolean excludeHidden) {
        if (parent == null) {
            return new ArrayList<>();
        }

        ArrayList<Node> children = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            Node child = getChildAt(i);

            if ((excludeHidden && !child.isVisible())) {
                continue;
            }

            if (Objects.equals(child.parentNode, parent)) {
                children.add(child);
            }
        }

        return children;
    }

    /**
     * GONE removes the children from measurement, and their descendants drop out too, because
     * measureSubtree and layoutSubtree recurse only through visible children.
     */
    public void setChildrenVisible(Node parent, boolean visible) {
        ArrayList<Node> children = getChildrenOf(parent,false);

        for (Node child : children) {
            if (visible) {
                child.setVisibility(VISIBLE);
            } else {
                child.setVisibility(GONE);
            }
        }
    }

    /**
     * True when no direct child is VISIBLE, including when there are no children at all.
     */
    private boolean allChildrenHidden(Node parent) {
        ArrayList<Node> children = getChildrenOf(parent, false);

        for (Node child : children) {
            if (child.getVisibility() == VISIBLE) {
                return false;
            }
        }

        return true;
    }

    /**
     * One parent's fan of links: origin is the parent's attachment point and each Link is a
     * child's attachment point, added by layoutSubtree in layout order and painted by
     * dispatchDraw.
     */
    public static class Connector extends ArrayList<Connector.Link> {
        public Node owner = null;
        public Point origin = new Point();

        public Connector(Node parent, Point parentPoint) {
            owner = parent;
            origin = parentPoint;
        }

        /**
         * Draws elbow lines from origin to each link through a midline halfway across the gap
         * between the parent's column and the children's column. With children at left 400 and
         * spacing 50, midX is 375 in each of the three alignment cases.
         */
        public void drawConnector(TreeLayout tree, Canvas canvas) {
            Path path = tree.connectorPath;
            Paint paint = tree.paint;

            // A new CornerPathEffect per call rounds every turn of a path by the corner radius.
            CornerPathEffect corners = new CornerPathEffect(tree.cornerRadius);

            float d = 4;
            DashPathEffect dash = new DashPathEffect(new float[] {d * paint.getStrokeWidth(),
                    d * paint.getStrokeWidth() }, 0);

            // With a corner radius of 0, branches with several links draw with no path effect.
            int edge = tree.cornerRadius;
            boolean drawBorders = edge > 0;

            if (tree.orientation == Orientation.HORIZONTAL) {
                if (size() == 0) {
                    return;
                }

                // Start-aligned uses the first child's left minus half the spacing; end-aligned
                // uses the parent's right edge plus half the spacing; centered first adds back
                // half of the parent's slack in its column. All three land on the same midline.
                int midX = 0;

                if (tree.isStartAligned()) {
                    midX = get(0).point.x - tree.horizontalSpacing/2;
                } else if (tree.isEndAligned()) {
                    midX = origin.x + tree.horizontalSpacing/2;
                } else {
                    midX = origin.x + (owner.nodeWidth - owner.getMeasuredWidth())/2 + tree.horizontalSpacing/2;
                }

                // A single child gets one path with rounded corners, drawn whatever the corner
                // radius.
                if (size() == 1) {
                    Link a = get(0);
                    path.rewind();
                    path.moveTo(origin.x, origin.y);
                    path.lineTo(midX, a.point.y);
                    path.lineTo(a.point.x, a.point.y);
                    paint.setPathEffect(corners);
                    canvas.drawPath(path, paint);
                    return;
                }

                // When the origin lies between the first and last links, the trunk up to the
                // midline is drawn once and each branch starts there, so the junction has no
                // rounded corner; otherwise each path starts at the origin and every turn is
                // rounded.
                if (isBetweenEnds(tree.orientation, tree.cornerRadius)) {
                    path.rewind();
                    path.moveTo(origin.x, origin.y);
                    path.lineTo(midX, origin.y);
                    paint.setPathEffect(corners);
                    canvas.drawPath(path, paint);

                    for (Link b : this) {
                        path.rewind();

                        path.moveTo(midX, origin.y);
                        path.lineTo(midX, b.point.y);
                        path.lineTo(b.point.x, b.point.y);

                        if (drawBorders) {
                            paint.setPathEffect(corners);
                        } else {
                            paint.setPathEffect(null);
                        }

                        canvas.drawPath(path, paint);
                    }
                } else {
                    for (Link b : this) {
                        path.rewind();

                        path.moveTo(origin.x, origin.y);
                        path.lineTo(midX, origin.y);
                        path.lineTo(midX, b.point.y);
                        path.lineTo(b.point.x, b.point.y);

                            if (drawBorders) {
                                paint.setPathEffect(corners);
                            } else {
                                paint.setPathEffect(null);
                            }

                        canvas.drawPath(path, paint);
                    }
                }
            } else {
                if (size() == 0) {
                    return;
                }

                // Same scheme along y: the midline runs halfway across the gap between the
                // parent's row and the children's row, chosen by verticalGravity.
                int midY = 0;

                if (tree.verticalGravity == Gravity.TOP) {
                    midY = get(0).point.y - tree.verticalSpacing/2;
                } else if (tree.verticalGravity == Gravity.BOTTOM) {
                    midY = origin.y + tree.verticalSpacing/2;
                } else {
                    midY = origin.y + (owner.nodeHeight - owner.getMeasuredHeight())/2 + tree.verticalSpacing/2;
                }

                if (size() == 1) {
                    Link a = get(0);
                    path.rewind();
                    path.moveTo(origin.x, origin.y);
                    path.lineTo(a.point.x, midY);
                    path.lineTo(a.point.x, a.point.y);
                    paint.setPathEffect(corners);
                    canvas.drawPath(path, paint);
                    return;
                }

                // Same trunk-and-branch split as HORIZONTAL, with the branches fanning out along a
                // horizontal midline.
                if (isBetweenEnds(tree.orientation, tree.cornerRadius)) {
                    path.rewind();
                    path.moveTo(origin.x, origin.y);
                    path.lineTo(origin.x, midY);
                    paint.setPathEffect(corners);
                    canvas.drawPath(path, paint);

                    for (Link b : this) {
                        path.rewind();

                        path.moveTo(origin.x, midY);
                        path.lineTo(b.point.x, midY);
                        path.lineTo(b.point.x, b.point.y);

                        if (drawBorders) {
                            paint.setPathEffect(corners);
                        } else {
                            paint.setPathEffect(null);
                        }

                        canvas.drawPath(path, paint);
                    }
                } else {
                    for (Link b : this) {
                        path.rewind();

                        path.moveTo(origin.x, origin.y);
                        path.lineTo(origin.x, midY);
                        path.lineTo(b.point.x, midY);
                        path.lineTo(b.point.x, b.point.y);

                        if (drawBorders) {
                            paint.setPathEffect(corners);
                        } else {
                            paint.setPathEffect(null);
                        }

                        canvas.drawPath(path, paint);
                    }
                }
            }
        }

        /**
         * Compares the origin with the first and last links in list order and needs at least two
         * links. Example: origin.y 200, links at y 100 and 300, edge 7 gives 200 > 107 and 200 <
         * 293, so true.
         */
        public boolean isBetweenEnds(Orientation orientation, int edge) {
            if (size() > 1) {
                Link a = get(0);
                Link b = get(size() - 1);

                if (orientation == Orientation.HORIZONTAL) {
                    return origin.y > a.point.y + edge && origin.y < b.point.y - edge;
                } else {
                    return origin.x > a.point.x + edge && origin.x < b.point.x - edge;
                }
            }

            return false;
        }

        public static class Link {
            public Point point = new Point();

            public Link(Node child, Point childPoint) {
                point = childPoint;
            }
        }
    }

    /**
     * FrameLayout wrapper for one tree node; parentNode holds the tree link, and the size fields
     * are written by measureSubtree and onLayout and read by layoutSubtree.
     */
    public static class Node extends FrameLayout {
        /**
         * Null for a root; set by addChildNode and insertNode.
         */
        private Node parentNode = null;

        /**
         * True from long click until drop; measure skips a dragging root, onLayout places the node
         * under the finger, and findDropTarget ignores it.
         */
        private boolean dragging = false;

        /**
         * Size of the box around this node and its visible descendants, from the last
         * measureSubtree.
         */
        private int subtreeWidth = 0;
        private int subtreeHeight = 0;
        /**
         * Size of the node's cell: in HORIZONTAL mode the widest visible sibling's width, so
         * siblings share one column (nodeHeight likewise in VERTICAL mode); roots get their own
         * size in onLayout.
         */
        private int nodeWidth = 0;
        private int nodeHeight = 0;
        /**
         * Summed subtree extents of the children plus the gaps between them; the centered layout
         * uses it to center the child block beside a taller parent.
         */
        private int childrenHeight = 0;
        private int childrenWidth = 0;

        /**
         * Distance from the subtree box's top (or left) to the line through this node's center,
         * where its connector attaches and which the parent lines up with.
         */
        private int centerOffsetY = 0;
        private int centerOffsetX = 0;

        public Node(Context context) {
            super(context);
            randomizeBackground();
        }

        /**
         * Only in the layout editor preview: each color channel is 100 to 199, so neighboring
         * nodes are told apart.
         */
        private void randomizeBackground() {
            if (isInEditMode()) {
                setBackgroundColor(
                        Color.rgb(
                                (int) (Math.random() * 100. + 100.),
                                (int) (Math.random() * 100. + 100.),
                                (int) (Math.random() * 100. + 100.))
                );
            }
        }

        private boolean isVisible() {
            return getVisibility() == VISIBLE;
        }
    }

    /**
     * Returns the first child in index order whose hit rect holds the point. Children laid out at
     * 0,0,0,0 have an empty rect that contains nothing, so collapsed nodes are never hit.
     */
    private Node findNodeAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i ++) {
            Node child = getChildAt(i);
            child.getHitRect(hitRect);

            if (hitRect.contains((int)x, (int)y)) {
                return child;
            }
        }

        return null;
    }

    /**
     * Counts the parent's children in child order and returns the position of child among them. If
     * child is not found, it returns the last sibling's position (count - 1), or -1 when there are
     * none; a non-null parent outside the layout also gives -1. For siblings A, B, C, child B
     * gives 1.
     */
    private int indexOfChildIn(Node parent, Node child) {
        int index = -1;

        if (parent != null && !isAttached(parent)) {
            return -1;
        }

        for (int i = 0; i < getChildCount(); i ++) {
            Node _child = getChildAt(i);
            if (Objects.equals(_child.parentNode, parent)) {
                index++;

                if (Objects.equals(_child, child)) {
                    return index;
                }
            }
        }

        return index;
    }

    private int indexAmongSiblings(Node child) {
        return indexOfChildIn(child.parentNode, child);
    }

    /**
     * Number of ancestors, so a root is 0 and its children are 1; a node outside the layout or not
     * VISIBLE gives -1.
     */
    public int getLevel(Node node) {
        return countAncestors(node, 0, true);
    }

    /**
     * Walks the parentNode chain up to a root and counts the steps; the count argument does not
     * affect the result.
     */
    private int countAncestors(Node node, int count, boolean excludeHidden) {
        if (!isAttached(node)) {
            return -1;
        }

        if (excludeHidden && !node.isVisible()) {
            return -1;
        }

        int _count = 0;

        Node parent = node;
        while (parent.parentNode != null) {
            _count++;
            parent = parent.parentNode;
        }

        return _count;
    }

    /**
     * Asks ViewGroup for the child's index, so null and views held elsewhere both report false.
     */
    public boolean isAttached(View child) {
        return this.indexOfChild(child) != -1;
    }

    /**
     * Other views are dropped without notice; a Node gets the listeners and is appended as the
     * last child with its parentNode unchanged.
     */
    @Override
    public void addView(View child) {
        if (!(child instanceof Node)) {
            return;
        }

        child.setOnClickListener(clickListener);
        child.setOnLongClickListener(longClickListener);
        super.addView(child);
    }

    /**
     * Here the index counts roots, not raw children. For index 1 with children [R0, a, R1, b], the
     * scan reaches the second root at position 2 and inserts there, before R1. -1 and 0 go
     * straight to the raw position, and too few roots means appending.
     */
    @Override
    public void addView(View child, int index) {
        if (!(child instanceof Node)) {
            return;
        }

        child.setOnClickListener(clickListener);
        child.setOnLongClickListener(longClickListener);

        if (index == -1) {
            super.addView(child, index);
            return;
        } else if (index == 0) {
            super.addView(child, index);
            return;
        }

        int j = -1;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).parentNode == null) {
                j++;
            }

            if (j == index) {
                super.addView(child, i);
                return;
            }
        }

        super.addView(child);
    }

    /**
     * Sets parentNode and the listeners, then inserts before the parent's current toIndex-th
     * child, or appends when there are fewer. With siblings at raw positions 2, 5 and 7, toIndex 1
     * inserts at 5 and toIndex 3 appends. An unattached parent or a negative index returns before
     * adding, and the node stays out of the layout.
     */
    public void insertNode(View child, Node parent, int toIndex) {
        if (!(child instanceof Node)) {
            return;
        }

        Node node0 = (Node) child;
        node0.parentNode = parent;

        child.setOnClickListener(clickListener);
        child.setOnLongClickListener(longClickListener);

        if (parent != null && !isAttached(parent)) {
            return;
        }

        if (toIndex < 0) {
            return;
        }

        int j = -1;
        for (int i = 0; i < getChildCount(); i++) {
            Node _child = getChildAt(i);
            if (Objects.equals(_child.parentNode, parent)) {
                j++;
            }

            if (j == toIndex) {
                super.addView(child, i);
                return;
            }
        }

        super.addView(child);
    }

    @Override
    public void addView(View child, int width, int height) {
        if (!(child instanceof Node)) {
            return;
        }

        child.setOnClickListener(clickListener);
        child.setOnLongClickListener(longClickListener);
        super.addView(child, width, height);
    }

    /**
     * Passes the index to ViewGroup as a raw child position, unlike addView(View, int), which
     * counts roots.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (!(child instanceof Node)) {
            return;
        }

        child.setOnClickListener(clickListener);
        child.setOnLongClickListener(longClickListener);
        super.addView(child, index, params);
    }

    /**
     * The XML inflater adds children through this overload, so before onFinishInflate non-Node
     * views are kept for conversion; after it they are dropped.
     */
    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (!(child instanceof Node)) {
            if (!inflated) super.addView(child, -1, params);
            return;
        }

        child.setOnClickListener(clickListener);
        child.setOnLongClickListener(longClickListener);
        super.addView(child, params);
    }

    /**
     * Narrowed to Node; a non-Node child gives null. The addView overrides admit only Nodes and,
     * before onFinishInflate, the inflated children, which it reads through super.getChildAt.
     */
    @Override
    public Node getChildAt(int index) {
        View child = super.getChildAt(index);

        if (!(child instanceof Node)) {
            return null;
        }

        return (Node) child;
    }

    /**
     * A destination for a node: parent null means root level, and index is the position among that
     * parent's children, -1 when unset.
     */
    public static class Placement {
        public Node parent = null;
        public int index = -1;

        public Placement() {}

        /**
         * Captures where child sits now; a child outside the layout leaves the defaults.
         */
        private Placement(TreeLayout layout, Node child) {
            if (!layout.isAttached(child)) {
                return;
            }

            this.parent = child.parentNode;
            this.index = layout.indexAmongSiblings(child);
        }
    }

    /**
     * A drop candidate: BEFORE and AFTER come from VERTICAL mode, where siblings sit side by side,
     * ABOVE and BELOW from HORIZONTAL mode, and CHILD_OF from both.
     */
    public static class DropHint {
        public Node node = null;
        public DropSide side = DropSide.NONE;

        public enum DropSide {
            NONE,
            BEFORE,
            ABOVE,
            AFTER,
            BELOW,
            CHILD_OF
        }

        public DropHint(Node node, DropSide side) {
            this.node = node;
            this.side = side;
        }
    }

    /**
     * BEFORE and ABOVE take the hinted node's index, so the dropped node lands ahead of it; AFTER
     * and BELOW take one more; CHILD_OF makes it the first child. For siblings A, B, C, AFTER on B
     * gives index 2, before C. Indices are counted after drop has removed the dragged node; NONE
     * gives null.
     */
    public Placement toPlacement(DropHint hint) {
        if (hint == null) {
            return null;
        }

        Placement placement = null;
        int index = -1;

        if (hint.side == DropHint.DropSide.BEFORE || hint.side == DropHint.DropSide.ABOVE) {
            placement = new Placement();
            placement.parent = hint.node.parentNode;
            index = indexAmongSiblings(hint.node);
        } else if (hint.side == DropHint.DropSide.AFTER || hint.side == DropHint.DropSide.BELOW) {
            placement = new Placement();
            placement.parent = hint.node.parentNode;
            index = indexAmongSiblings(hint.node) + 1;
        } else if (hint.side == DropHint.DropSide.CHILD_OF) {
            placement = new Placement();
            placement.parent = hint.node;
            index = 0;
        }

        if (placement == null) {
            return null;
        }

        placement.index = index;
        return placement;
    }

    // Finds where a node with the given bounds would be dropped, or null
    private DropHint findDropTarget(float left, float top, float right, float bottom) {
        float centerX = (left + right) / 2;
        float centerY = (top + bottom) / 2;

        // The first visible, non-dragging child in index order that matches wins. Nodes with zero
        // size were laid out at 0,0,0,0 (collapsed, or part of the dragged subtree) and are
        // skipped. The bands are half a spacing wide: with a node top of 200 and verticalSpacing
        // 50, a dragged bottom between 175 and 200 counts as above it.
        if (orientation == Orientation.HORIZONTAL) {
            for (int i = 0; i < getChildCount(); i++) {
                Node child = getChildAt(i);

                if (!child.isVisible() || child.dragging) {
                    continue;
                }

                int w = child.getWidth();
                int h = child.getHeight();
                if (w == 0 && h == 0) {
                    continue;
                }

                // hovering above
                if (bottom >= child.getTop() - verticalSpacing/2. && bottom < child.getTop()) {
                    if (centerX > child.getLeft() - horizontalSpacing/2. && centerX <= child.getRight() + horizontalSpacing/2.) {
                        return new DropHint(child, DropHint.DropSide.ABOVE);
                    }
                } else if ((centerY > child.getTop() && centerY <= child.getBottom()))
                {
                    // hovering beside
                    if (left > child.getRight() && left <= child.getRight() + horizontalSpacing/2.)
                    {
                        return new DropHint(child, DropHint.DropSide.CHILD_OF);
                    }
                } else if (top >= child.getBottom() && top < child.getBottom() + verticalSpacing/2.) {
                    // hovering below
                    if (centerX > child.getLeft() - horizontalSpacing/2. && centerX <= child.getRight() + horizontalSpacing/2.) {
                        return new DropHint(child, DropHint.DropSide.BELOW);
                    }
                }
            }
        } else {
            // Mirror of the HORIZONTAL search: the band before the node gives BEFORE, the band
            // under it with the center over the node gives CHILD_OF, and the band past its right
            // edge gives AFTER.
            for (int i = 0; i < getChildCount(); i++) {
                Node child = getChildAt(i);
                if (!child.isVisible() || child.dragging) {
                    continue;
                }

                int w = child.getWidth();
                int h = child.getHeight();
                if (w == 0 && h == 0) {
                    continue;
                }

                // hovering before
                if (right >= child.getLeft() - horizontalSpacing/2. && right < child.getLeft()) {
                    if (centerY > child.getTop() - verticalSpacing/2. && centerY <= child.getBottom() + verticalSpacing/2.) {
                        return new DropHint(child, DropHint.DropSide.BEFORE);
                    }
                } else if ((centerX > child.getLeft() && centerX <= child.getRight()))
                {
                    // hovering below
                    if (top > child.getBottom() && top <= child.getBottom() + verticalSpacing/2.)
                    {
                        return new DropHint(child, DropHint.DropSide.CHILD_OF);
                    }
                } else if (left >= child.getRight() && left < child.getRight() + horizontalSpacing/2.) {
                    // hovering after
                    if (centerY > child.getTop() - verticalSpacing/2. && centerY <= child.getBottom() + verticalSpacing/2.) {
                        return new DropHint(child, DropHint.DropSide.AFTER);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Value from the last onMeasure, so it lags behind changes made since then.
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
     * Only START, END and CENTER are accepted, and anything else is ignored; START and END are
     * swapped in a right-to-left locale.
     */
    public void setHorizontalGravity(int gravity) {
        if (!(gravity == Gravity.START || gravity == Gravity.END || gravity == Gravity.CENTER)) {
            return;
        }

        this.horizontalGravity = gravity;
        requestLayout();
    }

    /**
     * Only TOP, BOTTOM and CENTER are accepted, and anything else is ignored.
     */
    public void setVerticalGravity(int gravity) {
        if (!(gravity == Gravity.TOP || gravity == Gravity.BOTTOM || gravity == Gravity.CENTER)) {
            return;
        }

        this.verticalGravity = gravity;
        requestLayout();
    }

    /**
     * Hides every node whose level is greater than depth, so hideDeeperThan(1) hides grandchildren
     * and below. Nodes already not VISIBLE get level -1 and are left alone; nothing is made
     * visible again.
     */
    public void hideDeeperThan(int depth) {
        for (int i = 0; i < getChildCount(); i++) {
            Node child = getChildAt(i);
            int level = getLevel(child);

            if (level > depth) {
                child.setVisibility(GONE);
            }
        }

    }

    /**
     * During a node drag it only requests layout, since onLayout moves the node by the delta.
     * Otherwise scroll = scrollStart - delta + dragOffset, and dragOffset absorbs any overshoot:
     * with scrollStart 100 and a 150 px drag right, dragOffset becomes 50 and the scroll 0. Moving
     * back to a delta of 130 then gives 20 at once.
     */
    private void applyDragScroll() {
        int maxScrollX = getMaxScrollX();
        int maxScrollY = getMaxScrollY();

        if (draggedNode != null) {
            requestLayout();
            return;
        }

        if (scrollStartX - deltaX + dragOffsetX < 0) {
            dragOffsetX = -scrollStartX + deltaX;
        }

        if (scrollStartX - deltaX + dragOffsetX > maxScrollX) {
            dragOffsetX = maxScrollX - scrollStartX + deltaX;
        }

        if (scrollStartY - deltaY + dragOffsetY < 0) {
            dragOffsetY = -scrollStartY + deltaY;
        }

        if (scrollStartY - deltaY + dragOffsetY > maxScrollY) {
            dragOffsetY = maxScrollY - scrollStartY + deltaY;
        }

        setScrollOffset((int) (scrollStartX - deltaX + dragOffsetX),
                (int) (scrollStartY - deltaY + dragOffsetY));
    }

    /**
     * Places the dragged node where its final bounds hint, otherwise back at its original
     * Placement, otherwise last among the roots.
     */
    private void drop(float x, float y) {
        if (draggedNode == null) {
            return;
        }

        draggedNode.dragging = false;
        // The node is removed before being re-inserted, because ViewGroup.addView throws while a
        // view still has a parent. Its descendants keep parentNode pointing at it, so the whole
        // subtree moves with it. Removing it first also keeps it out of the sibling indices below.
        removeView(draggedNode);
        // Uses the bounds from the last layout, which are where the user sees the node when
        // lifting the finger.
        DropHint hint = findDropTarget(draggedNode.getLeft(), draggedNode.getTop(),
                draggedNode.getRight(), draggedNode.getBottom());
        Placement placement = toPlacement(hint);

        if (placement == null) {
            placement = dropTarget;
        }

        if (placement == null) {
            addView(draggedNode);
        } else {
            // The original index was taken with the node still present; after the removal it
            // points at the sibling that followed, so the node returns to the same slot. With
            // siblings A, X, C and X at 1, it goes back before C.
            insertNode(draggedNode, placement.parent, placement.index);
        }

        // Clearing draggedNode lets measurement and layout include the node and its subtree again.
        draggedNode = null;
        dropHint = null;

        requestLayout();
    }

    // The edge zones are a quarter of the view size, at most edgeMargin
    private void insetRectTo(int contentWidth, int contentHeight) {
        // With edgeMargin 150 px and a 400 x 1200 px view, the quarter is 100 px across and 300 px
        // down, so the bands are 100 px on the left and right and 150 px on the top and bottom.
        int paddingX = contentWidth / 4;
        int paddingY = contentHeight / 4;

        if (edgeMargin <= paddingX) {
            paddingX = edgeMargin;
        }

        if (edgeMargin <= paddingY) {
            paddingY = edgeMargin;
        }

        insetRect.set(paddingX, paddingY, contentWidth-paddingX, contentHeight-paddingY);
    }

    /**
     * Classifies a point into one of eight edge bands and a normalized distance: 0 at the band's
     * inner edge and 1 at the view border, and for a corner the Euclidean length of both
     * components, up to √2. A point inside insetRect, or outside the view, stays NONE with
     * distance 0. Only insetRect.left and top are read, so the bands are taken as symmetric, as
     * insetRectTo builds them.
     */
    public static class EdgeZone {
        public enum Edge {
            NONE, LEFT, TOP, RIGHT, BOTTOM,
            TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
        }

        public Edge edge = Edge.NONE;
        public double distance = 0;

        public EdgeZone() {}

        public EdgeZone(float x, float y, RectF insetRect, int w, int h) {
            if (insetRect.contains(x, y)) {
                return;
            }

            int insetW = (int) insetRect.left;
            int insetH = (int) insetRect.top;

            // Each test requires the point to be inside the view, so a finger dragged past the
            // border stops the auto-scroll.
            boolean left = x >= 0 && x <= insetW;
            boolean top = y >= 0 && y <= insetH;
            boolean right = x >= w - insetW && x <= w;
            boolean bottom = y >= h - insetH && y <= h;

            double dx;
            double dy;

            if (left && top) {
                edge = Edge.TOP_LEFT;
                dx = insetW - x;
                dy = insetH - y;
            } else if (right && top) {
                edge = Edge.TOP_RIGHT;
                dx = x - (w - insetW);
                dy = insetH - y;
            } else if (left && bottom) {
                edge = Edge.BOTTOM_LEFT;
                dx = insetW - x;
                dy = y - (h - insetH);
            } else if (right && bottom) {
                edge = Edge.BOTTOM_RIGHT;
                dx = x - (w - insetW);
                dy = y - (h - insetH);
            } else {
                if (left) {
                    edge = Edge.LEFT;
                    // Example: band width 100 and x = 25 give LEFT with distance 0.75.
                    distance = (insetW - x) / (double) insetW;
                } else if (top) {
                    edge = Edge.TOP;
                    distance = (insetH - y) / (double) insetH;
                } else if (right) {
                    edge = Edge.RIGHT;
                    distance = (x - (w - insetW)) / (double) insetW;
                } else if (bottom) {
                    edge = Edge.BOTTOM;
                    distance = (y - (h - insetH)) / (double) insetH;
                }
                return;
            }

            // Example: bands 100 wide, point (50, 20) in the top-left corner gives nx 0.5, ny 0.8
            // and a distance of about 0.94.
            double nx = dx / insetW;
            double ny = dy / insetH;
            distance = Math.sqrt(nx * nx + ny * ny);
        }

        /**
         * Exact equality of edge and distance; any finger movement inside a band gives a new
         * distance and replaces edgeState.
         */
        public boolean isSameAs(EdgeZone other) {
            return other.edge == edge && other.distance == distance;
        }

        /**
         * Squaring makes the auto-scroll speed ramp up gently near the inner edge and fast near
         * the border.
         */
        public double squaredDistance() {
            return distance * distance;
        }
    }

    /**
     * Each tick moves the scroll target by smallGap + (bigGap - smallGap) * distance² along the
     * band's directions; with gaps of 12 and 120 px and distance 0.5 that is 12 + 108 * 0.25 = 39
     * px. The compound assignment casts the double back to int and truncates. The loop ends when
     * edgeState is NONE or has no distance, or its callback is removed.
     */
    private Runnable edgeScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (edgeState.edge == EdgeZone.Edge.NONE || edgeState.distance <= 0) {
                return;
            }

            int speedX = scrollOffsetX;
            int speedY = scrollOffsetY;

            if (edgeState.edge == EdgeZone.Edge.LEFT) {
                speedX -= smallGap + (bigGap - smallGap) * edgeState.squaredDistance();
            } else if (edgeState.edge == EdgeZone.Edge.RIGHT) {
                speedX += smallGap + (bigGap - smallGap) * edgeState.squaredDistance();
            } else if (edgeState.edge == EdgeZone.Edge.TOP) {
                speedY -= smallGap + (bigGap - smallGap) * edgeState.squaredDistance();
            } else if (edgeState.edge == EdgeZone.Edge.BOTTOM) {
                speedY += smallGap + (bigGap - smallGap) * edgeState.squaredDistance();
            } else if (edgeState.edge == EdgeZone.Edge.TOP_LEFT) {
                speedX -= smallGap + (bigGap - smallGap) * edgeState.squaredDistance();
                speedY -= smallGap + (bigGap - smallGap) * edgeState.squaredDistance();
            } else if (edgeState.edge == EdgeZone.Edge.TOP_RIGHT) {
                speedX += smallGap + (bigGap - smallGap) * edgeState.squaredDistance();
                speedY -= smallGap + (bigGap - smallGap) * edgeState.squaredDistance();
            } else if (edgeState.edge == EdgeZone.Edge.BOTTOM_LEFT) {
                speedX -= smallGap + (bigGap - smallGap) * edgeState.squaredDistance();
                speedY += smallGap + (bigGap - smallGap) * edgeState.squaredDistance();
            } else if (edgeState.edge == EdgeZone.Edge.BOTTOM_RIGHT) {
                speedX += smallGap + (bigGap - smallGap) * edgeState.squaredDistance();
                speedY += smallGap + (bigGap - smallGap) * edgeState.squaredDistance();
            }

            // setScrollOffset clamps and relayouts; the dragged node stays under the finger
            // because onLayout places it in view coordinates while the content moves beneath it.
            setScrollOffset(speedX, speedY);
            // Reposts itself every 30 ms; ACTION_UP stops it by resetting edgeState, which the
            // next tick finds to be NONE.
            handler.postDelayed(this,30);
        }
    };

    /**
     * Negates the velocity because a finger moving right must lower the scroll offset, clamps each
     * axis to the maximum, and makes the fling last as long as the faster axis takes to fall to
     * minFlingVelocity at friction px/s². With v = 4000, minimum 100 and friction 8000, that is
     * (4000 - 100) / 8000 = 0.4875 s, or 487 ms.
     */
    private void startFling() {
        velocityX = -velocityX;
        velocityY = -velocityY;
        if (velocityX < -maxFlingVelocity) {
            velocityX = -maxFlingVelocity;
        }
        if (velocityX > maxFlingVelocity) {
            velocityX = maxFlingVelocity;
        }
        if (velocityY < -maxFlingVelocity) {
            velocityY = -maxFlingVelocity;
        }
        if (velocityY > maxFlingVelocity) {
            velocityY = maxFlingVelocity;
        }

        double aSeconds = velocityX >= 0 ? (velocityX - minFlingVelocity)/friction :
                (minFlingVelocity - velocityX)/friction;
        double bSeconds = velocityY >= 0 ? (velocityY - minFlingVelocity)/friction :
                (minFlingVelocity - velocityY)/friction;
        double max = Math.max(aSeconds, bSeconds);
        flingDuration = (int) (max * 1000);

        flingStartScrollX = scrollOffsetX;
        flingStartScrollY = scrollOffsetY;
        // The 0 to 1000000 range gives the progress fraction fine steps, and the linear
        // interpolator keeps that fraction equal to the elapsed time fraction.
        flingAnimator.setIntValues(0, 1000000);
        flingAnimator.setInterpolator(new LinearInterpolator());
        // Old listeners are removed so that a repeated fling does not run two update listeners on
        // the shared animator.
        flingAnimator.removeAllUpdateListeners();
        flingAnimator.removeAllListeners();
        flingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                double percent = (double)((Integer)animation.getAnimatedValue()) / 1000000.;
                double dt = percent * flingDuration / 1000.;
                stepFling(dt);
            }
        });
        flingAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // ValueAnimator also calls onAnimationEnd after cancel, so the scrollbars fade a
                // second after a touch stops a fling too.
                scheduleHintHide();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        flingAnimator.setDuration(flingDuration);
        flingAnimator.start();
    }

    /**
     * Position is start + v·t - friction·t²/2, with the sign set by the direction; with v = 4000
     * and t = 0.2 s that is 800 - 160 = 640 px. vx and vy are the current speeds, used only to
     * stop an axis: once its speed is at or below minFlingVelocity, that axis keeps its current
     * offset.
     */
    private void stepFling(double dt) {
        double vx = velocityX;
        double vy = velocityY;

        if (velocityX >= 0) {
            vx = velocityX - friction * dt;
            vx = vx < 0 ? 0 : vx;
        } else {
            vx = velocityX + friction * dt;
            vx = vx > 0 ? 0 : vx;
        }

        if (velocityY >= 0) {
            vy = velocityY - friction * dt;
            vy = vy < 0 ? 0 : vy;
        } else {
            vy = velocityY + friction * dt;
            vy = vy > 0 ? 0 : vy;
        }

        double vxss = 0;
        double vyss = 0;

        if (velocityX >= 0) {
            vxss = velocityX * dt - friction * dt * dt / 2;
        } else {
            vxss = velocityX * dt + friction * dt * dt / 2;
        }

        if (velocityY >= 0) {
            vyss = velocityY * dt - friction * dt * dt / 2;
        } else {
            vyss = velocityY * dt + friction * dt * dt / 2;
        }

        int sx = scrollOffsetX;
        int sy = scrollOffsetY;

        if (Math.abs(vx) > minFlingVelocity) {
            sx = (int) (flingStartScrollX + vxss);
        }

        if (Math.abs(vy) > minFlingVelocity) {
            sy = (int) (flingStartScrollY + vyss);
        }

        setScrollOffset(sx,sy);
    }

    private void initialize() {
        // Handler() binds to the looper of the thread that builds the view, where the edge scroll
        // and scrollbar hide callbacks then run.
        handler = new Handler();

        // Clears the will-not-draw flag that ViewGroup sets by default, so this view takes part in
        // drawing; getChildDrawingOrder only takes effect once ordering is enabled on the next
        // line.
        setWillNotDraw(false);
        setChildrenDrawingOrderEnabled(true);
        // The padding insets both the tree's origin and the clip box for connectors in
        // dispatchDraw.
        setPadding(
                DimensionUtils.dpToPx(getContext(),5),
                DimensionUtils.dpToPx(getContext(),5),
                DimensionUtils.dpToPx(getContext(),5),
                DimensionUtils.dpToPx(getContext(),5)
        );
    }

    /**
     * Builds a preview node whose label holds the watermark; the label text is also stored as the
     * node's tag.
     */
    private Node createNode(String watermark) {
        TextView view = createLabelView(watermark);
        Node node = asNode(view);
        node.setTag(view.getText());
        return node;
    }

    /**
     * The word is "Text" plus 0 to 9 random letters, and the label has 1 or 2 identical lines of
     * word and watermark. Rounding the letter index makes "a" and "z" half as likely as the other
     * letters.
     */
    private TextView createLabelView(String watermark) {
        int padding = DimensionUtils.dpToPx(getContext(), 5);
        int wordLength = (int) (Math.random() * 10);
        StringBuilder word = new StringBuilder("Text");

        for (int i = 0; i < wordLength; i++) {
            word.append(LETTERS[(int) Math.round(Math.random() * (LETTERS.length - 1))]);
        }

        TextView view = new TextView(getContext());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(padding, padding, padding, padding);
        view.setLayoutParams(params);

        int lines = (int) (Math.random() * 2. + 1);

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < lines; i++) {
            if (i > 0) builder.append("\n");
            builder.append(word).append(" ").append(watermark);
        }

        view.setLines(lines);
        view.setText(builder);
        return view;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        inflated = true;

        if (super.getChildCount() > 0) {
            while (super.getChildCount() > 0) {
                View firstChild = super.getChildAt(0);
                super.removeView(firstChild);
                attachSubtree(firstChild, null);
            }
        } else if (isInEditMode()) {
            Node one = createNode("1");
            addView(one);

            Node two = createNode("11");
            addChildNode(two, one);

            Node three = createNode("12");
            addChildNode(three, one);

            Node four = createNode("13");
            addChildNode(four, one);

            Node five = createNode("131");
            addChildNode(five, four);

            Node six = createNode("132");
            addChildNode(six, four);

            Node seven = createNode("1321");
            addChildNode(seven, six);

            Node eight = createNode("1322");
            addChildNode(eight, six);

            Node nine = createNode("1323");
            addChildNode(nine, six);

            Node ten = createNode("14");
            addChildNode(ten, one);
        }
    }

    /**
     * Compares the Euclidean distance, truncated to int, with the slop: with slop 24, a move of
     * (15, 20) is 25 px and counts.
     */
    private boolean isBeyondSlop(float x, float y) {
        double radius = Math.sqrt(x*x + y*y);
        return (int) radius > touchSlop;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        final int index = event.getActionIndex();
        final int pointerId = event.getPointerId(index);
        float x = event.getX();
        float y = event.getY();

        // getX() reads pointer index 0, and the values are stored only when the event's action
        // pointer is the tracked one.
        if (pointerId == activePointerId) {
            lastTouchX = x;
            lastTouchY = y;
        }

        if (action == MotionEvent.ACTION_DOWN) {
            // A fresh NONE edge state makes a leftover auto-scroll loop stop on its next tick.
            edgeState = new EdgeZone();

            velocityTracker.clear();

            isDragging = false;
            isScrolling = false;

            activePointerId = pointerId;

            touchDownX = x;
            touchDownY = y;
            lastTouchX = x;
            lastTouchY = y;

            deltaX = 0;
            deltaY = 0;
            dragOffsetX = 0;
            dragOffsetY = 0;

            // Cancels a pending scrollbar hide so the bars stay visible during the new gesture.
            handler.removeCallbacks(hideHintRunnable);

            pressedNode = findNodeAt(x, y);
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger going down is never intercepted.
            return false;
        } else if (action == MotionEvent.ACTION_MOVE && pointerId == activePointerId) {
            deltaX = lastTouchX - touchDownX;
            deltaY = lastTouchY - touchDownY;

            if (!isDragging) {
                boolean isBeyondSlop = isBeyondSlop(deltaX, deltaY);

                if (!isBeyondSlop) {
                    return false;
                }

                isDragging = true;
                isScrolling = true;
                scrollStartX = scrollOffsetX;
                scrollStartY = scrollOffsetY;
            }

            // Returning true intercepts: ViewGroup then sends ACTION_CANCEL to the child and
            // routes later events to onTouchEvent.
            return true;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            cancelGesture();
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (flingAnimator.isRunning()) {
            flingAnimator.cancel();
        }

        final int action = event.getActionMasked();
        final int index = event.getActionIndex();
        final int pointerId = event.getPointerId(index);
        float x = event.getX();
        float y = event.getY();

        if (pointerId == activePointerId) {
            lastTouchX = x;
            lastTouchY = y;
        }

        // Each event is fed to the tracker, including those that are later refused because touch
        // is locked.
        velocityTracker.addMovement(event);

        if (action == MotionEvent.ACTION_DOWN) {
            if (touchLocked) {
                return false;
            }
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            if (touchLocked) {
                return false;
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (touchLocked) {
                return false;
            }

            if (pointerId == activePointerId) {
                deltaX = lastTouchX - touchDownX;
                deltaY = lastTouchY - touchDownY;

                // Without a node drag, crossing the slop starts a scroll here, for touches that
                // began on empty space and so were never intercepted. With a node drag, the edge
                // band and the drop hint follow the finger instead.
                if (draggedNode == null) {
                    boolean isBeyondSlop = isBeyondSlop(deltaX, deltaY);

                    if (isBeyondSlop && !isDragging) {
                        isDragging = true;
                        isScrolling = true;
                        scrollStartX = scrollOffsetX;
                        scrollStartY = scrollOffsetY;
                    }
                } else {
                    EdgeZone newEdge = new EdgeZone(lastTouchX, lastTouchY, insetRect, getWidth(), getHeight());
                    boolean wasWithin = edgeState.edge != EdgeZone.Edge.NONE;
                    boolean isWithin = newEdge.edge != EdgeZone.Edge.NONE;

                    // Update edge state position for scrolling
                    if (!newEdge.isSameAs(edgeState)) {
                        edgeState = newEdge;
                    }

                    // Outside before and now: make sure the loop is stopped. Entering a band:
                    // remove, then post, so only one loop runs. Leaving: stop. Staying inside
                    // keeps the running loop, which reads the updated edgeState.
                    if (!wasWithin && !isWithin) {
                        handler.removeCallbacks(edgeScrollRunnable);
                    } else if (!wasWithin) {
                        // Entered an edge zone: start auto-scrolling
                        handler.removeCallbacks(edgeScrollRunnable);
                        handler.post(edgeScrollRunnable);
                    } else if (!isWithin) {
                        // Left the edge zones: stop auto-scrolling
                        handler.removeCallbacks(edgeScrollRunnable);
                    }

                    // The hint is found from the node's last laid-out bounds, which already follow
                    // the finger.
                    dropHint = findDropTarget(draggedNode.getLeft(), draggedNode.getTop(), draggedNode.getRight(), draggedNode.getBottom());
                }

                if (isDragging) {
                    applyDragScroll();
                }
            }
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            if (touchLocked) {
                return false;
            }

            // Lifting the tracked finger while another stays down locks touch for the rest of the
            // gesture; tracking does not pass to the remaining pointer.
            if (pointerId == activePointerId) {
                touchLocked = true;
                isDragging = false;
                scheduleHintHide();
            }
        } else if (action == MotionEvent.ACTION_UP) {
            // Clearing pressedNode before the return makes ACTION_UP report consumed.
            pressedNode = null;

            // Applies the final displacement so the last movement before release is not lost.
            if (isDragging && !touchLocked) {
                deltaX = lastTouchX - touchDownX;
                deltaY = lastTouchY - touchDownY;
                applyDragScroll();
            }

            // The node is dropped before the velocity is read, so a fast release after a node drag
            // also flings the content.
            if (draggedNode != null) {
                drop(lastTouchX, lastTouchY);
            }

            edgeState = new EdgeZone();

            touchLocked = false;
            isDragging = false;

            // Units of 1000 give px per second, capped at the maximum fling velocity.
            velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
            velocityX = velocityTracker.getXVelocity();
            velocityY = velocityTracker.getYVelocity();

            // Fling if the release was fast enough
            if (Math.abs(velocityX) > minFlingVelocity ||
                    Math.abs(velocityY) > minFlingVelocity) {
                startFling();
            } else {
                scheduleHintHide();
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            cancelGesture();
        }

        // Reports the event unconsumed whenever the gesture began on a node; pressedNode is
        // cleared only on ACTION_UP and ACTION_CANCEL.
        return pressedNode != null ? false : true;
    }

    /**
     * Hides the scrollbars one second after a gesture or fling ends; postHintHide removes an
     * earlier request, so only the latest delay counts.
     */
    private void scheduleHintHide() {
        postHintHide(1000);
    }

    private void postHintHide(int delay) {
        handler.removeCallbacks(hideHintRunnable);
        handler.postDelayed(hideHintRunnable, delay);
    }

    /**
     * Handles ACTION_CANCEL from either touch method: a dragged node is dropped at the hint or its
     * original spot, edge scrolling stops, and the flags reset. A running fling is left alone.
     */
    private void cancelGesture() {
        pressedNode = null;
        if (draggedNode != null) {
            drop(lastTouchX, lastTouchY);
        }
        handler.removeCallbacks(edgeScrollRunnable);
        edgeState = new EdgeZone();
        touchLocked = false;
        isDragging = false;
        scheduleHintHide();
    }

    /**
     * Clears isScrolling and redraws, so dispatchDraw stops drawing scrollbars.
     */
    private Runnable hideHintRunnable = new Runnable() {
        @Override
        public void run() {
            isScrolling = false;
            invalidate();
        }
    };

    /**
     * In a right-to-left locale END gravity counts as start, so nodes then sit at the left of
     * their column.
     */
    private boolean isStartAligned() {
        if (isRtl) {
            return horizontalGravity == Gravity.END;
        }

        return horizontalGravity == Gravity.START;
    }

    private boolean isEndAligned() {
        if (isRtl) {
            return horizontalGravity == Gravity.START;
        }

        return horizontalGravity == Gravity.END;
    }

    /**
     * Places the node inside its cell (nodeWidth wide in HORIZONTAL, nodeHeight tall in VERTICAL)
     * by gravity and returns its final left and top. A 120 px node in a 200 px column moves right
     * by 40 when centered; start or top alignment leaves it at the cell's start.
     */
    private int[] layoutNode(Node child, int left, int top) {
        if (orientation == Orientation.HORIZONTAL) {
            if (isStartAligned()) {

            } else if (isEndAligned()) {
                left += child.nodeWidth - child.getMeasuredWidth();
            } else {
                left += (child.nodeWidth - child.getMeasuredWidth())/2;
            }
        } else {
            if (verticalGravity == Gravity.TOP) {

            } else if (verticalGravity == Gravity.BOTTOM) {
                top += child.nodeHeight - child.getMeasuredHeight();
            } else {
                top += (child.nodeHeight - child.getMeasuredHeight())/2;
            }
        }

        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());

        return new int[]{left, top};
    }

    // Lays out the children of parent and returns the parent's center across the tree direction
    private int layoutSubtree(Node parent, int left, int top) {
        Node srcParent = parent.parentNode;

        String _parent_str = "";

        if (parent.getChildCount() > 0) {
            View child = parent.getChildAt(0);
            if (child instanceof  TextView) {
                TextView tv = (TextView) child;
                _parent_str = tv.getText().toString();
            }
        }

        int h = parent.getMeasuredHeight();
        int w = parent.getMeasuredWidth();

        boolean visible = parent.isVisible();

        // Hidden children are included so they can be laid out at zero size below, which keeps
        // them out of hit testing and the drop search.
        ArrayList<Node> children = getChildrenOf(parent,false);

        // The dragged node leaves its parent's fan and its subtree is zeroed; onLayout places the
        // node itself under the finger.
        if (draggedNode != null && children.contains(draggedNode)) {
            clearSubtreeLayout(draggedNode);
            children.remove(draggedNode);
        }

        if (orientation == Orientation.HORIZONTAL) {
            if (children.size() == 0) {
                // A leaf returns its center line, top plus half its height, for the caller to line
                // up with.
                return parent.getMeasuredHeight()/2 + top;
            }

            // The first child's center lines up with the parent's center: with parent
            // centerOffsetY 60, top 0 and first child centerOffsetY 30, childTop starts at 30 and
            // the child's center lands at 60. Here left is the children's column and top the
            // subtree's top.
            if (verticalGravity == Gravity.TOP) {
                Connector c = new Connector(parent, new Point());
                connectors.add(c);

                int start = children.get(0).centerOffsetY;
                int childTop = parent.centerOffsetY + top - start;

                for (int i = 0; i < children.size(); i++) {
                    Node child = children.get(i);

                    if (!child.isVisible()) {
                        child.layout(0, 0, 0, 0);
                        clearSubtreeLayout(child);
                        continue;
                    }

                    // The child's own subtree goes one column further right, at left + nodeWidth +
                    // spacing, and the child sits in its subtree box at its center offset.
                    layoutSubtree(child, left + child.nodeWidth + horizontalSpacing ,childTop);
                    int[] pos = layoutNode(child, left ,childTop + child.centerOffsetY - child.getMeasuredHeight()/2);
                    // Each link point is the child's left edge at its vertical middle.
                    c.add(new Connector.Link(child, new Point(pos[0], pos[1] + child.getMeasuredHeight()/2)));

                    childTop += child.subtreeHeight + verticalSpacing;
                }

                // The origin is the parent's right edge at its center line; the three cases mirror
                // how layoutNode placed the parent in its column. With children at left 400,
                // spacing 50, a 200 px column and a 120 px parent centered, origin.x = 400 - 50 -
                // 40 = 310.
                if (isStartAligned()) {
                    c.origin = new Point(left - horizontalSpacing - (parent.nodeWidth - parent.getMeasuredWidth()), parent.centerOffsetY + top);
                } else if (isEndAligned()) {
                    c.origin = new Point(left - horizontalSpacing, parent.centerOffsetY + top);
                } else {
                    c.origin = new Point(left - horizontalSpacing - (parent.nodeWidth - parent.getMeasuredWidth())/2, parent.centerOffsetY + top);
                }

                return parent.centerOffsetY + top;
            }

            // The last child's center lines up with the parent's center, so children are walked
            // from last to first, and childTop starts at the bottom of the last child's subtree
            // and moves up.
            if (verticalGravity == Gravity.BOTTOM) {
                Connector c = new Connector(parent, new Point());
                connectors.add(c);

                int start = children.get(children.size() - 1).centerOffsetY;
                int childTop = parent.centerOffsetY + top - start +
                        children.get(children.size() - 1).subtreeHeight;

                for (int i = children.size() - 1; i >= 0; i--) {
                    Node child = children.get(i);

                    if (!child.isVisible()) {
                        child.layout(0,0,0,0);
                        clearSubtreeLayout(child);
                        continue;
                    }

                    childTop -= child.subtreeHeight;

                    layoutSubtree(child, left + child.nodeWidth + horizontalSpacing,childTop);
                    int[] pos = layoutNode(child, left, childTop + child.centerOffsetY - child.getMeasuredHeight()/2);
                    c.add(new Connector.Link(child, new Point(pos[0], pos[1] + child.getMeasuredHeight()/2)));

                    childTop -= verticalSpacing;
                }

                if (isStartAligned()) {
                    c.origin = new Point(left - horizontalSpacing - (parent.nodeWidth - parent.getMeasuredWidth()), parent.centerOffsetY + top);
                } else if (isEndAligned()) {
                    c.origin = new Point(left - horizontalSpacing, parent.centerOffsetY + top);
                } else {
                    c.origin = new Point(left - horizontalSpacing - (parent.nodeWidth - parent.getMeasuredWidth())/2, parent.centerOffsetY + top);
                }

                return parent.centerOffsetY + top;
            }

            Connector c = new Connector(parent, new Point());
            connectors.add(c);

            // The child block starts at the subtree top, moved down by half the difference when
            // the parent is taller than the block.
            int childTop = top + (parent.getMeasuredHeight() > parent.childrenHeight ? (parent.getMeasuredHeight() - parent.childrenHeight) : 0)/2;

            for (int i = 0; i < children.size(); i ++) {
                Node child = children.get(i);

                if (!child.isVisible()) {
                    child.layout(0,0,0,0);
                    clearSubtreeLayout(child);
                    continue;
                }

                layoutSubtree(child, left + child.nodeWidth + horizontalSpacing,childTop);
                int[] pos = layoutNode(child, left ,childTop + child.centerOffsetY - child.getMeasuredHeight()/2);
                c.add(new Connector.Link(child, new Point(pos[0], pos[1] + child.getMeasuredHeight()/2)));

                childTop += child.subtreeHeight + verticalSpacing;
            }

            if (isStartAligned()) {
                c.origin = new Point(left - horizontalSpacing - (parent.nodeWidth - parent.getMeasuredWidth()), parent.centerOffsetY + top);
            } else if (isEndAligned()) {
                c.origin = new Point(left - horizontalSpacing, parent.centerOffsetY + top);
            } else {
                c.origin = new Point(left - horizontalSpacing - (parent.nodeWidth - parent.getMeasuredWidth())/2, parent.centerOffsetY + top);
            }

            return parent.centerOffsetY + top;
        } else { // VERTICAL
            if (children.size() == 0) {
                return parent.getMeasuredWidth()/2 + left;
            }

            // Mirror of the HORIZONTAL cases along x: start alignment lines up the first child's
            // center with the parent's, children go left to right, and the subtree goes one row
            // further down.
            if (isStartAligned()) {
                Connector c = new Connector(parent, new Point());
                connectors.add(c);

                int start = children.get(0).centerOffsetX;
                int childLeft = parent.centerOffsetX + left - start;

                for (int i = 0; i < children.size(); i ++) {
                    Node child = children.get(i);

                    if (!child.isVisible()) {
                        child.layout(0, 0, 0, 0);
                        clearSubtreeLayout(child);
                        continue;
                    }

                    layoutSubtree(child, childLeft, top + child.nodeHeight + verticalSpacing);
                    int[] pos = layoutNode(child, childLeft + child.centerOffsetX - child.getMeasuredWidth()/2, top);
                    // Each link point is the child's top edge at its horizontal middle.
                    c.add(new Connector.Link(child, new Point(pos[0] + child.getMeasuredWidth()/2, pos[1])));

                    childLeft += child.subtreeWidth + horizontalSpacing;
                }

                // The origin is the parent's bottom edge at its center line, placed to match how
                // layoutNode set the parent in its row.
                if (verticalGravity == Gravity.TOP) {
                    c.origin = new Point(parent.centerOffsetX + left, top - verticalSpacing - (parent.nodeHeight - parent.getMeasuredHeight()));
                } else if (verticalGravity == Gravity.BOTTOM) {
                    c.origin = new Point(parent.centerOffsetX + left, top - verticalSpacing);
                } else {
                    c.origin = new Point(parent.centerOffsetX + left, top - verticalSpacing - (parent.nodeHeight - parent.getMeasuredHeight())/2);
                }

                return parent.centerOffsetX + left;
            }

            if (isEndAligned()) {
                Connector c = new Connector(parent, new Point());
                connectors.add(c);

                int start = children.get(children.size() - 1).centerOffsetX;
                // Start from the right edge of the last child's subtree and move left, so the last
                // child's center lines up with the parent's.
                int childLeft = parent.centerOffsetX + left - start +
                        children.get(children.size() - 1).subtreeWidth;

                for (int i = children.size() - 1; i >= 0; i--) {
                    Node child = children.get(i);

                    if (!child.isVisible()) {
                        child.layout(0,0,0,0);
                        clearSubtreeLayout(child);
                        continue;
                    }

                    childLeft -= child.subtreeWidth;

                    layoutSubtree(child, childLeft, top + child.nodeHeight + verticalSpacing);
                    int[] pos = layoutNode(child, childLeft + child.centerOffsetX - child.getMeasuredWidth()/2, top);
                    c.add(new Connector.Link(child, new Point(pos[0] + child.getMeasuredWidth()/2, pos[1])));

                    childLeft -= horizontalSpacing;
                }

                if (verticalGravity == Gravity.TOP) {
                    c.origin = new Point(parent.centerOffsetX + left, top - verticalSpacing - (parent.nodeHeight - parent.getMeasuredHeight()));
                } else if (verticalGravity == Gravity.BOTTOM) {
                    c.origin = new Point(parent.centerOffsetX + left, top - verticalSpacing);
                } else {
                    c.origin = new Point(parent.centerOffsetX + left, top - verticalSpacing - (parent.nodeHeight - parent.getMeasuredHeight())/2);
                }

                return parent.centerOffsetX + left;
            }

            Connector c = new Connector(parent, new Point());
            connectors.add(c);

            // The child block is centered under the parent when the parent is wider than it.
            int childLeft = left + (parent.getMeasuredWidth() > parent.childrenWidth ? (parent.getMeasuredWidth() - parent.childrenWidth) : 0)/2;

            for (int i = 0; i < children.size(); i ++) {
                Node child = children.get(i);

                if (!child.isVisible()) {
                    child.layout(0,0,0,0);
                    clearSubtreeLayout(child);
                    continue;
                }

                int u = top + child.nodeHeight + verticalSpacing;
                layoutSubtree(child, childLeft,u);
                int[] pos = layoutNode(child, childLeft + child.centerOffsetX - child.getMeasuredWidth()/2, top);
                c.add(new Connector.Link(child, new Point(pos[0] + child.getMeasuredWidth()/2, pos[1])));
                childLeft += child.subtreeWidth + horizontalSpacing;
            }

            if (verticalGravity == Gravity.TOP) {
                c.origin = new Point(parent.centerOffsetX + left, top - verticalSpacing - (parent.nodeHeight - parent.getMeasuredHeight()));
            } else if (verticalGravity == Gravity.BOTTOM) {
                c.origin = new Point(parent.centerOffsetX + left, top - verticalSpacing);
            } else {
                c.origin = new Point(parent.centerOffsetX + left, top - verticalSpacing - (parent.nodeHeight - parent.getMeasuredHeight())/2);
            }

            return parent.centerOffsetX + left;
        }
    }

    /**
     * Zeroes the layout of every descendant but not the node itself; zero-size nodes are skipped
     * by findNodeAt and findDropTarget.
     */
    private void clearSubtreeLayout(Node parent) {
        ArrayList<Node> children = getChildrenOf(parent,false);

        for (Node child : children) {
            child.layout(0,0,0,0);
            clearSubtreeLayout(child);
        }
    }

    /**
     * The subtree is laid out first because the root's position across the sibling axis comes from
     * the center line that layoutSubtree returns: a center of 300 and a root 80 px tall give top
     * 260.
     */
    private void placeRoot(Node child, int left, int top) {
        int w = child.getMeasuredWidth();
        int h = child.getMeasuredHeight();

        if (orientation == Orientation.HORIZONTAL) {
            // Center the root across its laid-out subtree
            top = layoutSubtree(child, left + w + horizontalSpacing, top) - h/2;

            // Skip the root when it lies outside the visible area
            if (left > getWidth() || top > getHeight() || left + child.getMeasuredWidth() < 0 || top + child.getMeasuredHeight() < 0) {
                // Only the root is zeroed here; its descendants keep the layout layoutSubtree just
                // gave them.
                child.layout(0,0,0,0);
                return;
            }
        } else { // VERTICAL
            // Center the root across its laid-out subtree
            left = layoutSubtree(child, left, top + h + verticalSpacing) - w/2;

            // Skip the root when it lies outside the visible area
            if (left > getWidth() || top > getHeight() || left + child.getMeasuredWidth() < 0 || top + child.getMeasuredHeight() < 0) {
                child.layout(0,0,0,0);
                return;
            }
        }

        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    /**
     * Extent along the tree direction: the longest chain of row heights plus a spacing between
     * levels. Starting at -spacing means the first level adds no gap; a root 80 px tall over a
     * child 60 px tall with spacing 25 gives 165.
     */
    private int totalHeight(Node child) {
        return totalHeightAt(child, -verticalSpacing);
    }

    private int totalHeightAt(Node child, int totalHeight) {
        int max = totalHeight + verticalSpacing + child.nodeHeight;

        ArrayList<Node> children = getChildrenOf(child,true);

        if (draggedNode != null && children.contains(draggedNode)) {
            children.remove(draggedNode);
        }

        for (Node _child : children) {
            int _totalHeight = totalHeightAt(_child, totalHeight + verticalSpacing + child.nodeHeight);
            if (_totalHeight > max) {
                max = _totalHeight;
            }
        }

        return max;
    }

    /**
     * Same as totalHeight along x, using each level's column width.
     */
    private int totalWidth(Node child) {
        return totalWidthAt(child, -horizontalSpacing);
    }

    private int totalWidthAt(Node child, int totalWidth) {
        int max = totalWidth + horizontalSpacing + child.nodeWidth;

        ArrayList<Node> children = getChildrenOf(child,true);

        if (draggedNode != null && children.contains(draggedNode)) {
            children.remove(draggedNode);
        }

        for (Node _child : children) {
            int _totalWidth = totalWidthAt(_child, totalWidth + horizontalSpacing + child.nodeWidth);
            if (_totalWidth > max) {
                max = _totalWidth;
            }
        }

        return max;
    }

    /**
     * Post-order pass: it gives the visible children the widest sibling's size as their cell,
     * measures each child's subtree, then derives the parent's subtree size and center offset from
     * its gravity. It returns the deepest level reached; a hidden parent returns 0 and keeps its
     * earlier sizes.
     */
    private int measureSubtree(Node parent, int depth) {
        int _depth = depth;

        String _parent_str = "";

        if (parent.getChildCount() > 0) {
            View child = parent.getChildAt(0);
            if (child instanceof  TextView) {
                TextView tv = (TextView) child;
                _parent_str = tv.getText().toString();
            }
        }

        if (!parent.isVisible()) {
            return 0;
        }

        int h = parent.getMeasuredHeight();
        int w = parent.getMeasuredWidth();

        ArrayList<Node> children = getChildrenOf(parent,true);

        if (draggedNode != null && children.contains(draggedNode)) {
            children.remove(draggedNode);
        }

        if (orientation == Orientation.HORIZONTAL) {
            // A leaf's subtree is the node itself, with its center in the middle.
            if (children.size() == 0) {
                parent.subtreeWidth = parent.getMeasuredWidth();
                parent.subtreeHeight = parent.getMeasuredHeight();
                parent.centerOffsetY = parent.getMeasuredHeight()/2;
                parent.centerOffsetX = parent.getMeasuredWidth()/2;
                return _depth;
            }

            Node beginNode = children.get(0);
            Node endNode = children.get(children.size() - 1);

            int maxNodeWidth = 0;

            // Give all children the width of the widest one
            for (Node child : children) {
                if (!child.isVisible()) {
                    continue;
                }

                if (child.getMeasuredWidth() > maxNodeWidth) {
                    maxNodeWidth = child.getMeasuredWidth();
                }
            }

            int childrenHeight = 0;

            int d = 0;
            for (Node child : children) {
                if (!child.isVisible()) {
                    continue;
                }

                child.nodeWidth = maxNodeWidth;
                d = measureSubtree(child, depth+1);
                if (d > _depth) {
                    _depth = d;
                }

                childrenHeight += child.subtreeHeight;
            }

            if (children.size() > 1) {
                childrenHeight += (children.size() - 1) * verticalSpacing;
            }

            // Parent and first child share a center line; above it lies the larger of the parent's
            // half height a and the first child's offset b, below it the larger of a and the rest
            // of the block. With a 50, b 30 and a 200 px block: 50 + max(50, 170) = 220, and the
            // center offset is 50.
            if (verticalGravity == Gravity.TOP) {
                int a = parent.getMeasuredHeight()/2;
                int b = beginNode.centerOffsetY;

                parent.subtreeHeight = Math.max(a, b) + Math.max(a, childrenHeight - b);
                parent.centerOffsetY = Math.max(a, b);
            } else if (verticalGravity == Gravity.BOTTOM) {
                int a = parent.getMeasuredHeight()/2;
                int b = endNode.subtreeHeight - endNode.centerOffsetY;

                parent.subtreeHeight = Math.max(a, b) + Math.max(a, childrenHeight - b);
                parent.centerOffsetY = parent.subtreeHeight - Math.max(a, b);
            } else {
                int maxChildrenHeight = Math.max(h, childrenHeight);
                int topDeficit = maxChildrenHeight > childrenHeight ? maxChildrenHeight - childrenHeight : 0;
                int addToBeginning = topDeficit/2;
                int addToEnd = topDeficit/2;

                int topCorrection = beginNode.centerOffsetY + addToBeginning;
                int bottomCorrection = maxChildrenHeight - addToEnd - endNode.subtreeHeight
                        + endNode.centerOffsetY;

                parent.subtreeHeight = maxChildrenHeight;
                parent.centerOffsetY = (topCorrection + bottomCorrection)/2;
            }

            // The extent along the tree direction comes from the level chain, not from summing
            // this level's widths.
            parent.subtreeWidth = totalWidth(parent);
            parent.childrenHeight = childrenHeight;
        } else { // VERTICAL
            if (children.size() == 0) {
                parent.subtreeWidth = parent.getMeasuredWidth();
                parent.subtreeHeight = parent.getMeasuredHeight();
                parent.centerOffsetY = parent.getMeasuredHeight()/2;
                parent.centerOffsetX = parent.getMeasuredWidth()/2;
                return _depth;
            }

            Node beginNode = children.get(0);
            Node endNode = children.get(children.size() - 1);

            int maxNodeHeight = 0;

            for (Node child : children) {
                if (!child.isVisible()) {
                    continue;
                }

                if (child.getMeasuredHeight() > maxNodeHeight) {
                    maxNodeHeight = child.getMeasuredHeight();
                }
            }

            int childrenWidth = 0;

            int d = 0;
            for (Node child : children) {
                if (!child.isVisible()) {
                    continue;
                }

                child.nodeHeight = maxNodeHeight;

                d = measureSubtree(child, depth+1);
                if (d > _depth) {
                    _depth = d;
                }

                childrenWidth += child.subtreeWidth;
            }

            if (children.size() > 1) {
                childrenWidth += (children.size() - 1) * horizontalSpacing;
            }

            // Mirror of the HORIZONTAL gravity cases along x, driven by horizontal alignment.
            if (isStartAligned()) {
                int a = parent.getMeasuredWidth()/2;
                int b = beginNode.centerOffsetX;

                parent.subtreeWidth = Math.max(a, b) + Math.max(a, childrenWidth - b);
                parent.centerOffsetX = Math.max(a, b);
            } else if (isEndAligned()) {
                int a = parent.getMeasuredWidth()/2;
                int b = endNode.subtreeWidth - endNode.centerOffsetX;

                parent.subtreeWidth = Math.max(a, b) + Math.max(a, childrenWidth - b);
                parent.centerOffsetX = parent.subtreeWidth - Math.max(a, b);
            } else {
                int maxChildrenWidth = Math.max(w, childrenWidth);
                int leftDeficit = maxChildrenWidth > childrenWidth ? maxChildrenWidth - childrenWidth : 0;
                int addToBeginning = leftDeficit/2;
                int addToEnd = leftDeficit/2;

                int leftCorrection = beginNode.centerOffsetX + addToBeginning;
                int rightCorrection = maxChildrenWidth - addToEnd - endNode.subtreeWidth
                        + endNode.centerOffsetX;

                parent.subtreeWidth = maxChildrenWidth;
                parent.centerOffsetX = (leftCorrection + rightCorrection)/2;
            }

            parent.subtreeHeight = totalHeight(parent);
            parent.childrenWidth = childrenWidth;

            return _depth;
        }

        return _depth;
    }

    /**
     * Clamps to [0, max] using the content size from the last onMeasure and requests layout, since
     * onLayout reads the offset when placing the roots.
     */
    private void setScrollOffset(int x, int y) {
        if (x < 0) x = 0;
        if (x > getMaxScrollX()) {
            x = getMaxScrollX();
        }

        if (y < 0) y = 0;
        if (y > getMaxScrollY()) {
            y = getMaxScrollY();
        }

        scrollOffsetX = x;
        scrollOffsetY = y;

        requestLayout();
    }

    /**
     * Zero when the content fits: 1500 px of content in a 1000 px view gives 500.
     */
    private int getMaxScrollX() {
        int a = contentWidth - getWidth();
        if (a < 0) a = 0;
        return a;
    }

    private int getMaxScrollY() {
        int a = contentHeight - getHeight();
        if (a < 0) a = 0;
        return a;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = getWidth();
        int h = getHeight();

        insetRectTo(w,h);

        if (scrollOffsetX < 0) {
            scrollOffsetX = 0;
        }

        if (scrollOffsetX > getMaxScrollX()) {
            scrollOffsetX = getMaxScrollX();
        }

        if (scrollOffsetY < 0) {
            scrollOffsetY = 0;
        }

        if (scrollOffsetY > getMaxScrollY()) {
            scrollOffsetY = getMaxScrollY();
        }

        int left = getPaddingLeft() - scrollOffsetX;
        int top = getPaddingTop() - scrollOffsetY;

        connectors.clear();

        for (int i = 0; i < getChildCount(); i++) {
            Node child = getChildAt(i);

            if (!child.isVisible()) {
                continue;
            }

            // The dragged node is placed at its start position plus the finger displacement, in
            // view coordinates, so it stays under the finger while the content scrolls. It is
            // handled before the parent check, so a dragged non-root is placed here too.
            if (child.dragging) {
                int _left = (int) (dragStartX + deltaX);
                int _top = (int) (dragStartY + deltaY);
                child.layout(_left, _top,
                        _left + child.getMeasuredWidth(),
                        _top + child.getMeasuredHeight());
                clearSubtreeLayout(child);
                continue;
            }

            // Non-root nodes are placed through their root's layoutSubtree.
            if (child.parentNode != null) {
                continue;
            }

            // A root is its own cell, so its size is its measured size.
            child.nodeWidth = child.getMeasuredWidth();
            child.nodeHeight = child.getMeasuredHeight();

            if (orientation == Orientation.HORIZONTAL) {
                placeRoot(child, left, top);
                top += child.subtreeHeight + verticalSpacing;
            } else {
                placeRoot(child, left, top);
                left += child.subtreeWidth + horizontalSpacing;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int selfWidth = MeasureSpec.getSize(widthMeasureSpec);
        int selfHeight = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // A negative ratio scales the view size: with -0.7 and a 1000 px width each node may be up
        // to 700 px wide.
        int childWidth = this.widthRatio < 0 ? (int) (selfWidth * Math.abs(this.widthRatio)) : (int) this.widthRatio;
        int childHeight = this.heightRatio < 0 ? (int) (selfHeight * Math.abs(this.heightRatio)) : (int) this.heightRatio;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE) {
                int widthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.AT_MOST);
                int heightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.AT_MOST);

                // A fixed node size replaces the ratio limit with an EXACTLY spec.
                if (this.childWidth != LayoutParams.WRAP_CONTENT) {
                    widthSpec = MeasureSpec.makeMeasureSpec(this.childWidth, MeasureSpec.EXACTLY);
                }

                if (this.childHeight != LayoutParams.WRAP_CONTENT) {
                    heightSpec = MeasureSpec.makeMeasureSpec(this.childHeight, MeasureSpec.EXACTLY);
                }

                child.measure(widthSpec, heightSpec);
            }
        }

        int contentWidth = 0;
        int contentHeight = 0;
        int depth = 0;
        int d = 0;

        if (orientation == Orientation.HORIZONTAL) {
            int roots = 0;

            for (int i = 0; i < getChildCount(); i++) {
                Node child = getChildAt(i);
                // Only roots start a subtree measurement; a dragged root adds nothing to the
                // content size.
                if (child.parentNode == null && child.isVisible() && !child.dragging) {
                    roots++;
                    d = measureSubtree(child, 0);

                    if (d > depth) {
                        depth = d;
                    }

                    if (child.subtreeWidth > contentWidth) {
                        contentWidth = child.subtreeWidth;
                    }

                    // HORIZONTAL stacks trees downward, so the heights add up and the widest tree
                    // sets the width; VERTICAL does the reverse.
                    contentHeight += child.subtreeHeight;
                }
            }

            if (roots > 1) {
                contentHeight += (roots - 1) * verticalSpacing;
            }
        } else {
            int roots = 0;

            for (int i = 0; i < getChildCount(); i++) {
                Node child = getChildAt(i);
                if (child.parentNode == null && child.isVisible() && !child.dragging) {
                    roots++;
                    d = measureSubtree(child, 0);

                    if (d > depth) {
                        depth = d;
                    }

                    contentWidth += child.subtreeWidth;

                    if (child.subtreeHeight > contentHeight) {
                        contentHeight = child.subtreeHeight;
                    }
                }
            }

            if (roots > 1) {
                contentWidth += (roots - 1) * horizontalSpacing;
            }
        }

        contentWidth += getPaddingLeft() + getPaddingRight();
        contentHeight += getPaddingTop() + getPaddingBottom();

        this.contentWidth = contentWidth;
        this.contentHeight = contentHeight;
        this.depth = depth;

        // While a node is dragged, 50 dp of extra scroll room is added on each axis.
        if (isDragging && draggedNode != null) {
            this.contentWidth += DimensionUtils.dpToPx(getContext(),50);
            this.contentHeight += DimensionUtils.dpToPx(getContext(),50);
        }

        /*
            Be aware that under whatever scenario, you MUST setMeasuredDimension()
         */
        setMeasuredDimension(selfWidth, selfHeight);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int drawingPosition) {
        Node child = getChildAt(drawingPosition);

        if (draggedNode != null) {
            int draggedIndex = indexOfChild(draggedNode);

            if (Objects.equals(draggedNode, child)) {
                return childCount - 1;
            }

            if (drawingPosition == childCount - 1) {
                return draggedIndex;
            }

            return drawingPosition;
        }

        return super.getChildDrawingOrder(childCount, drawingPosition);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        paint.setColor(connectorColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(connectorWidth);

        for (Connector c : connectors) {
            c.drawConnector(this, canvas);
        }

        if (isDragging && dropHint != null && dropHint.node != null) {
            paint.setColor(highlightColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(highlightWidth);

            float left = 0;
            float right = 0;
            float top = 0;
            float bottom = 0;

            if (dropHint.side == DropHint.DropSide.BEFORE) {
                right = 0 + dropHint.node.getLeft()
                        - DimensionUtils.dpToPx(getContext(), 2);
                left = right;
                top = dropHint.node.getTop();
                bottom = top + dropHint.node.getHeight();
            } else if (dropHint.side == DropHint.DropSide.AFTER) {
                left = 0 + dropHint.node.getRight()
                        + DimensionUtils.dpToPx(getContext(), 2);
                right = left;
                top = dropHint.node.getTop();
                bottom = top + dropHint.node.getHeight();
            } else if (orientation == Orientation.HORIZONTAL &&
                    dropHint.side == DropHint.DropSide.CHILD_OF) {
                left = 0 + dropHint.node.getRight()
                        + DimensionUtils.dpToPx(getContext(), 2);
                right = left;
                top = dropHint.node.getTop();
                bottom = top + dropHint.node.getHeight();
            } else if (dropHint.side == DropHint.DropSide.ABOVE) {
                left = 0 + dropHint.node.getLeft();
                right = left + dropHint.node.getWidth();
                top = 0 + dropHint.node.getTop()
                        - DimensionUtils.dpToPx(getContext(), 2);
                bottom = top;
            } else if (dropHint.side == DropHint.DropSide.BELOW ||
                    (orientation == Orientation.VERTICAL && dropHint.side == DropHint.DropSide.CHILD_OF)) {
                left = 0 + dropHint.node.getLeft();
                right = left + dropHint.node.getWidth();
                top = 0 + dropHint.node.getBottom()
                        + DimensionUtils.dpToPx(getContext(), 2);
                bottom = top;
            }

            canvas.drawLine(left, top, right, bottom, paint);
        }

        canvas.restore();

        super.dispatchDraw(canvas);

        // Scrollbars drawn on top of all contents
        if (isScrolling && contentWidth > 0 && contentHeight > 0) {
            int maxX = getMaxScrollX();
            int maxY = getMaxScrollY();

            paint.setColor(scrollbarColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(scrollbarWidth);

            double xFrac = maxX > 0 ? ((double)scrollOffsetX/(double)maxX) : 0;
            double yFrac = maxY > 0 ? ((double)scrollOffsetY/(double)maxY) : 0;

            int barWidth = getWidth();
            int barHeight = getHeight();

            if (contentWidth > getWidth()) {
                barWidth = getWidth() * getWidth()/contentWidth;
            }

            if (contentHeight > getHeight()) {
                barHeight = getHeight() * getHeight()/contentHeight;
            }

            int x = (int) (xFrac * (getWidth() - barWidth));
            // The bars run along the bottom and right edges, moved in by half a stroke so they are
            // not clipped.
            int y = (int) (getHeight() - scrollbarWidth/2.f);

            canvas.drawLine(x, y, x + barWidth, y, paint);

            x = (int) (getWidth() - scrollbarWidth/2.f);
            y = (int) (yFrac * (getHeight() - barHeight));
            canvas.drawLine(x, y, x, y + barHeight, paint);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public enum Orientation {
        HORIZONTAL,
        VERTICAL
    }

    /**
     * Returning true blocks the default expand or collapse for that node.
     */
    public interface ClickFilter {
        boolean intercept(Node child);
    }

    /**
     * Returning true keeps the drag from starting, but the long click is still consumed and the
     * label toast still shows.
     */
    public interface LongClickFilter {
        boolean intercept(Node child);
    }
}
