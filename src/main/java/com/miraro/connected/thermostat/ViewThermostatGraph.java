/*
 * Shows a device's weekly thermostat schedule as an endlessly scrolling strip of day graphs, with
 * a matching strip of hour labels and a vertical temperature axis. setProduct reads the schedule's
 * day groups and derives one shared temperature range for the axis and the bars. It then waits for
 * the first layout of the grid border to learn the graph height before attaching both adapters.
 * Each adapter reports Integer.MAX_VALUE items, each one day 1224dp wide, with position % 7
 * choosing the day group, and scrolling starts mid-list. The graph strip drives the label strip by
 * forwarding its scroll distances, the day listener hears which group is first visible after drags
 * and flings, and refresh recomputes the range and rebinds.
 */
package com.miraro.connected.thermostat;

import android.content.Context;
import android.graphics.PointF;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.cyritro.ui.view.FlingableRecyclerView;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.ScheduleManager;
import com.miraro.connected.device.ScheduleManager.WindowedEntry;
import com.miraro.connected.utilities.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ViewThermostatGraph extends LinearLayout {

    /**
     * Shared range passed to every day view and to the vertical axis; temperatureStep is a third
     * of the gap between min and max.
     */
    private float minTemperature;
    private float maxTemperature;
    private float temperatureStep;
    private int graphHeight;
    /**
     * Extra 3dp added to the scroll distance whenever the view centres on the current time.
     */
    private final int timeOffset;

    /**
     * Receives the index, 0 to 6, of the day group at the first visible position, not a Calendar
     * weekday constant.
     */
    public interface OnDayScrollListener {
        void onDaySelected(int dayOfWeek);
    }

    /**
     * One list of entries per day group, as returned by the schedule manager for today's weekday;
     * item position % 7 picks the list.
     */
    private List<List<WindowedEntry>> weekDays;
    private AbstractDevice product;
    private OnDayScrollListener dayScrollListener;


    public ViewThermostatGraph(Context context, AttributeSet attrs) {
        super(context, attrs);

        weekDays = new ArrayList<>();
        timeOffset = AppUtils.dpToPixels(getContext(), 3);
        init();
    }

    /**
     * Local milliseconds since midnight, expressed as pixels on the 1224dp day; at noon this is
     * half of that width, 612dp's worth.
     */
    private int getTimeElapsedToday() {
        Calendar calendar = Calendar.getInstance();
        long currentTime = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long dayStart = calendar.getTimeInMillis();
        return millisToPixels(currentTime - dayStart);
    }

    /**
     * Highest target temperature over every entry of every group, each rounded for display first
     * so the range matches the bar heights.
     */
    private float maxTargetTemperature(List<List<WindowedEntry>> days) {
        float maxTemperature = Float.MIN_VALUE;
        for (int i = 0; i < days.size(); i++) {
            List<WindowedEntry> day = days.get(i);
            for (int j = 0; j < day.size(); j++) {
                WindowedEntry windowedEntry = day.get(j);
                // The attribute must be a Float for this cast.
                float temperature = product.getThermostatController().roundToDisplay((Float)windowedEntry.getSchedule().getAttribute(ScheduleManager.ScheduleAttribute.TargetTemperature));
                if (temperature > maxTemperature)
                    maxTemperature = temperature;
            }
        }

        // Default to 70°F
        if (maxTemperature == Float.MIN_VALUE) {
            maxTemperature = 21.1111f;
        }

        return maxTemperature;
    }

    private float minTargetTemperature(List<List<WindowedEntry>> days) {
        // Float.MAX_VALUE survives only when no group has any entry, which selects the default
        // below.
        float minTemperature = Float.MAX_VALUE;
        for (int i = 0; i < days.size(); i++) {
            List<WindowedEntry> day = days.get(i);
            for (int j = 0; j < day.size(); j++) {
                WindowedEntry windowedEntry = day.get(j);
                float temperature = product.getThermostatController().roundToDisplay((Float)windowedEntry.getSchedule().getAttribute(ScheduleManager.ScheduleAttribute.TargetTemperature));
                if (temperature < minTemperature)
                    minTemperature = temperature;
            }
        }

        // Default to 55°F
        if (minTemperature == Float.MAX_VALUE) {
            minTemperature = 12.7778f;
        }

        return minTemperature;
    }

    private void init() {
        inflate(getContext(), R.layout.view_thermostat_graph, this);

        FlingableRecyclerView graphRecyclerView = findViewById(R.id.graphRecyclerView);
        FlingableRecyclerView labelsRecyclerView = findViewById(R.id.labelsRecyclerView);

        // Layout managers are attached only on a device, not in the layout editor preview.
        if (!isInEditMode()) {
            graphRecyclerView.setLayoutManager(new HorizontalLayoutManager(getContext()));
            labelsRecyclerView.setLayoutManager(new HorizontalLayoutManager(getContext()));
        }

        // Consumes every touch, so the label strip moves only through the graph's scroll
        // forwarding.
        labelsRecyclerView.setOnTouchListener((view, event) -> true);
    }

    /**
     * Long arithmetic keeps millis times the pixel width from overflowing; a full DAY_IN_MILLIS
     * maps to the full 1224dp width.
     */
    private int millisToPixels(long millis) {
        long x1 = 0L;
        long x2 = (long) AppUtils.dpToPixels(getContext(), 1224) - x1;
        long y1 = 0L;
        long y2 = DateUtils.DAY_IN_MILLIS - y1;
        return (int) ((millis - y1) * x2 / y2 + x1);
    }

    /**
     * Needs product to be set; it reads the groups starting from today's Calendar weekday and
     * derives the range from them.
     */
    private void computeRange() {
        Calendar calendar = Calendar.getInstance();
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        weekDays = product.getScheduleManager().getDayGroups(dayOfWeek);

        minTemperature = minTargetTemperature(weekDays);
        maxTemperature = maxTargetTemperature(weekDays);

        // Equal bounds would give a zero step, so max is widened: min 20 and max 20 become 20 and
        // 30, giving a step of about 3.33.
        if (minTemperature == maxTemperature)
            maxTemperature += 10;

        // For example, min 18 and max 24 give a step of 2, so the axis reads 16, 18, 20, 22, 24,
        // 26.
        temperatureStep = (maxTemperature - minTemperature) / 3;
    }

    private void setupRecyclerViews() {

        FlingableRecyclerView graphRecyclerView = findViewById(R.id.graphRecyclerView);
        FlingableRecyclerView labelsRecyclerView = findViewById(R.id.labelsRecyclerView);
        ViewGridBorder border = findViewById(R.id.viewGridBorder);


        // The adapters need the border's measured height, which exists only after layout, and the
        // listener removes itself so the setup runs once per call. Once the adapters are attached,
        // both strips jump to the middle item. If less than half the view width of the day has
        // passed, that day's midnight sits at the left edge; otherwise a negative offset puts the
        // current time at the centre, plus timeOffset.
        border.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                border.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Get the graph height
                graphHeight = border.getMeasuredHeight();

                // Setup graph adapter
                RecyclerView.Adapter<GraphViewHolder> graphAdapter = new RecyclerView.Adapter<GraphViewHolder>() {
                    @Override
                    public GraphViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        ThermostatDayView graph = new ThermostatDayView(getContext());
                        return new GraphViewHolder(graph);
                    }

                    @Override
                    public void onBindViewHolder(GraphViewHolder holder, int position) {
                        // With no day groups there is nothing to index by position % 7, so the
                        // view is left unbound.
                        if (weekDays.size() == 0)
                            return;
                        // Every day gets the same min, max and step, so bar heights compare across
                        // days.
                        holder.graph.bind(position % 7,product,weekDays.get(position % 7),minTemperature, maxTemperature, temperatureStep, graphHeight);
                    }

                    @Override
                    public int getItemCount() {
                        // Scrolling starts at Integer.MAX_VALUE / 2, which is 1073741823, an exact
                        // multiple of 7, so the first day shown binds group 0 and the user can
                        // scroll either way for a very long time.
                        return Integer.MAX_VALUE;
                    }
                };

                graphRecyclerView.setAdapter(graphAdapter);

                // Setup label adapter
                RecyclerView.Adapter<LabelViewHolder> labelsAdapter = new RecyclerView.Adapter<LabelViewHolder>() {
                    @Override
                    public LabelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        TimeLabelView label = new TimeLabelView(getContext());
                        return new LabelViewHolder(label);
                    }

                    // The labels are the same for every day, so nothing is bound per position.
                    @Override
                    public void onBindViewHolder(LabelViewHolder holder, int position) {
                    }

                    @Override
                    public int getItemCount() {
                        return Integer.MAX_VALUE;
                    }
                };
                labelsRecyclerView.setAdapter(labelsAdapter);

                graphRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                    // Latest state from onScrollStateChanged, used to tell user drags apart from
                    // settling or programmatic scrolls.
                    private int scrollState;

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        scrollState = newState;
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        // A day is reported only while a finger drags and no fling is running;
                        // flings report through the fling listener below.
                        if (dayScrollListener != null && scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                            FlingableRecyclerView recycler = (FlingableRecyclerView) recyclerView;
                            if (!recycler.isFlinging()) {
                                HorizontalLayoutManager layoutManager = (HorizontalLayoutManager) recyclerView.getLayoutManager();
                                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                                int dayOfWeek = firstVisibleItem % 7;
                                dayScrollListener.onDaySelected(dayOfWeek);
                            }
                        }

                        // Label items share the 1224dp day width, so applying the same distance
                        // keeps each hour label under the matching part of the graph.
                        labelsRecyclerView.scrollBy(dx,dy);

                        HorizontalLayoutManager layoutManager = (HorizontalLayoutManager) recyclerView.getLayoutManager();
                        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                        // Only the first visible day and the one after it get alignBars; positions
                        // without a laid-out holder return null and are skipped.
                        GraphViewHolder holder = (GraphViewHolder) graphRecyclerView.findViewHolderForAdapterPosition(firstVisibleItem);
                        if (holder != null)
                            holder.graph.alignBars();
                        GraphViewHolder nextHolder = (GraphViewHolder) graphRecyclerView.findViewHolderForAdapterPosition(firstVisibleItem + 1);
                        if (nextHolder != null)
                            nextHolder.graph.alignBars();
                    }
                });

                // On a fling, reports the first visible day with the same % 7 mapping.
                graphRecyclerView.setOnFlingListener(() -> {
                    if (dayScrollListener != null) {
                        HorizontalLayoutManager layoutManager = (HorizontalLayoutManager) graphRecyclerView.getLayoutManager();
                        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                        int dayOfWeek = firstVisibleItem % 7;
                        dayScrollListener.onDaySelected(dayOfWeek);
                    }
                });

                // Focus on current time
                if (getTimeElapsedToday() < graphRecyclerView.getWidth() / 2) {
                    ((HorizontalLayoutManager)graphRecyclerView.getLayoutManager()).scrollToPositionWithOffset(Integer.MAX_VALUE / 2, 0);
                    ((HorizontalLayoutManager)labelsRecyclerView.getLayoutManager()).scrollToPositionWithOffset(Integer.MAX_VALUE / 2, 0);
                }
                else {
                    ((HorizontalLayoutManager)graphRecyclerView.getLayoutManager()).scrollToPositionWithOffset(Integer.MAX_VALUE / 2,  -(getTimeElapsedToday() - graphRecyclerView.getWidth() / 2 + timeOffset));
                    ((HorizontalLayoutManager)labelsRecyclerView.getLayoutManager()).scrollToPositionWithOffset(Integer.MAX_VALUE / 2,  -(getTimeElapsedToday() - labelsRecyclerView.getWidth() / 2 + timeOffset));
                }
            }
        });
    }

    /**
     * Smooth-scrolls the graph to the given day group, and onScrolled carries the label strip
     * along.
     */
    public void scrollToDay(int dayOfWeek) {
        FlingableRecyclerView graphRecyclerView = findViewById(R.id.graphRecyclerView);
        HorizontalLayoutManager layoutManager = (HorizontalLayoutManager) graphRecyclerView.getLayoutManager();
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        int currentDayOfWeek = firstVisibleItem % 7;

        // Halts any running fling or settle before the first visible holder and its left edge are
        // read.
        graphRecyclerView.stopScroll();

        GraphViewHolder holder = (GraphViewHolder)graphRecyclerView.findViewHolderForAdapterPosition(firstVisibleItem);

        // Nothing happens when the first visible item has no laid-out holder.
        if (holder==null)
            return;

        int dayWidth = AppUtils.dpToPixels(getContext(), 1224);
        // Whole days between the groups, negative when scrolling back; going from group 2 to group
        // 5 is 3 × 1224dp.
        int offset = dayWidth * (dayOfWeek - currentDayOfWeek);
        // Adding this left edge to the distance brings the first visible day's midnight to the
        // list's left edge, which the whole-day offset then moves from.
        int graphLeft = holder.graph.getLeft();

        // Day 0 is today - scroll to the current time
        if (dayOfWeek==0) {
            int today = getTimeElapsedToday();
            // Same rule as the starting position. With a width of 1080 pixels and 1800 pixels
            // elapsed, the scroll goes 1800 - 540 + timeOffset past the day's midnight; the 8am
            // case below adds 408dp, a third of the day.
            if (today < graphRecyclerView.getWidth() / 2) {
                graphRecyclerView.smoothScrollBy(offset + graphLeft, 0);
            }
            else {
                graphRecyclerView.smoothScrollBy(offset + graphLeft + (today - graphRecyclerView.getWidth() / 2) + timeOffset, 0);
            }
        }
        else {
            // scroll to 8am of that day
            graphRecyclerView.smoothScrollBy(offset + graphLeft + AppUtils.dpToPixels(getContext(), 1224 / 3), 0);
        }
    }

    /**
     * setProduct must have run first, since computeRange reads the product; this refreshes the
     * axis labels and rebinds the visible days with the new range.
     */
    public void refresh() {

        computeRange();

        ViewVerticalAxis axis = findViewById(R.id.viewVerticalAxis);
        axis.setTemperatures(minTemperature, maxTemperature, temperatureStep);

        FlingableRecyclerView graphRecyclerView = findViewById(R.id.graphRecyclerView);
        if (graphRecyclerView != null && graphRecyclerView.getAdapter() != null) {
            graphRecyclerView.getAdapter().notifyDataSetChanged();
        }

        // Scroll to update anything that needs to be updated.
        graphRecyclerView.scrollBy(1,0);
        // The one-pixel scroll forward and back nets to zero, but each one fires onScrolled, which
        // realigns the bars of the first two visible days and moves the labels in step.
        graphRecyclerView.scrollBy(-1,0);
    }

    public void setOnDayScrollListener(OnDayScrollListener listener) {
        dayScrollListener = listener;
    }

    /**
     * The product is stored before computeRange reads its schedule, and the adapters are built
     * later, inside the layout callback, so their first binds see this range.
     */
    public void setProduct(AbstractDevice product) {
        this.product = product;
        computeRange();
        ViewVerticalAxis axis = findViewById(R.id.viewVerticalAxis);
        axis.setTemperatures(minTemperature, maxTemperature, temperatureStep);
        setupRecyclerViews();
    }


    private class GraphViewHolder extends RecyclerView.ViewHolder {

        /**
         * Typed reference to the day view, so bind and alignBars can be called without casting.
         */
        private final ThermostatDayView graph;

        GraphViewHolder(ThermostatDayView view) {
            super(view);
            graph = view;
        }
    }

    private class LabelViewHolder extends RecyclerView.ViewHolder {

        LabelViewHolder(View itemView) {
            super(itemView);
        }
    }

    class HorizontalLayoutManager extends LinearLayoutManager {

        HorizontalLayoutManager(Context context) {
            // Not reversed, so later positions lie to the right.
            super(context, HORIZONTAL, false);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            // Programmatic smooth scrolls to a position go through SnapScroller, so they end with
            // that item at the list's start.
            RecyclerView.SmoothScroller smoothScroller = new SnapScroller(recyclerView.getContext());
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }

        private class SnapScroller extends LinearSmoothScroller {

            SnapScroller(Context context) {
                super(context);
            }

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return HorizontalLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected int getHorizontalSnapPreference() {
                // Aligns the target's left edge with the list's left edge instead of stopping as
                // soon as it is visible.
                return SNAP_TO_START;
            }
        }
    }
}
