/*
 * Tracks a stream of integer samples for one connection and classifies it as Stable or Unstable.
 * Each add call pushes a sample into a RollingWindow. Once enough samples exist, it compares the
 * sample with a threshold built from the window's average and standard deviation, together with a
 * trend test. Each move into Unstable raises a counter, and later stabilization checks must pay
 * that counter back before the state returns to Stable. Checks after a transition are paced by a
 * scheduled timestamp, and state changes reach registered listeners through transitionState.
 */
package fm.liveswitch;

import java.util.ArrayList;
import java.util.List;

class MetricMonitor {
    private int _minimumSamplesForThresholdDetection;
    private int _minimumThreshold;
    private RollingWindow _rollingWindow;
    private int _stabilizationCheckIntervalMs;
    private MetricMonitorState _state;
    private float _trendThreshold;
    private List<IAction1<MetricMonitorStateChangeEventArgs>> __onStateChange = new ArrayList<IAction1<MetricMonitorStateChangeEventArgs>>();
    private IAction1<MetricMonitorStateChangeEventArgs> _onStateChange = null;
    /**
     * Unstable events still owed, kept between 0 and 5. It sets how many successful stabilization
     * checks are needed to return to Stable, and it drops by one on each due check while Stable.
     */
    private int __numberOfUnstableEvents = 0;
    /**
     * Successful stabilization checks counted in the current Unstable episode. It is reset to 0
     * when an upgrade succeeds or a new unstable event occurs; a failed check leaves it unchanged.
     */
    private int __numberOfStabilizationAttempts = 0;
    /**
     * Epoch milliseconds after which the next check is due. The initial -1 means nothing is
     * scheduled, so no check or decay runs until the first Unstable transition schedules one.
     */
    private long __nextStabilizationCheckMs = -1;
    private String __connectionId;
    /**
     * Copies every setting into instance fields, so later changes to the static defaults do not
     * affect this monitor. The monitor always starts Stable with both counters at 0.
     */
    public MetricMonitor(String connectionId, int windowSize, int minimumSamples, int minimumThreshold, float trendThreshold, int stabilizationCheckIntervalMs) {
        this.__connectionId = connectionId;

        this.setRollingWindow(new RollingWindow(windowSize));

        this.setMinimumSamplesForThresholdDetection(minimumSamples);
        this.setMinimumThreshold(minimumThreshold);
        this.setTrendThreshold(trendThreshold);
        this.setStabilizationCheckIntervalMs(stabilizationCheckIntervalMs);

        this.setState(MetricMonitorState.Stable);

        __log.debug(connectionId, StringExtensions.format("Metric Monitor initialized with values Window Size: {0}, Min Samples: {1}, Min Threshold: {2}, Trend Threshold: {3}, Stability Check Interval (ms): {4}", new Object[] { IntegerExtensions.toString(Integer.valueOf(windowSize)), IntegerExtensions.toString(Integer.valueOf(this.getMinimumSamplesForThresholdDetection())), IntegerExtensions.toString(Integer.valueOf(this.getMinimumThreshold())), FloatExtensions.toString(Float.valueOf(this.getTrendThreshold()), CultureInfo.getInvariantCulture()), IntegerExtensions.toString(Integer.valueOf(this.getStabilizationCheckIntervalMs())) }));
    }

    public MetricMonitor(String connectionId) {
        // Takes whatever static defaults are current at construction: a 120-sample window, 30
        // minimum samples, a threshold floor of 200, a trend threshold of 0.2 and a 30000 ms check
        // interval, unless these were changed through the static setters.
        this(connectionId, MetricMonitor.getDefaultWindowSize(), MetricMonitor.getDefaultMinimumSamplesForThresholdDetection(), MetricMonitor.getDefaultMinimumThreshold(), MetricMonitor.getDefaultTrendThreshold(), MetricMonitor.getDefaultStabilizationIntervalCheckMilliseconds());
    }

    private static ILog __log = Log.getLogger(MetricMonitor.class);

    /**
     * The static defaults below are shared by the whole process and only reach monitors created
     * after they are set.
     */
    private static int __defaultMinimumSamplesForThresholdDetection = 30;

    public static int getDefaultMinimumSamplesForThresholdDetection() {
        return __defaultMinimumSamplesForThresholdDetection;
    }

    public static void setDefaultMinimumSamplesForThresholdDetection(int value) {
        __defaultMinimumSamplesForThresholdDetection = value;
    }

    private static int __defaultMinimumThreshold = 200;

    public static int getDefaultMinimumThreshold() {
        return __defaultMinimumThreshold;
    }

    public static void setDefaultMinimumThreshold(int value) {
        __defaultMinimumThreshold = value;
    }

    private static int __defaultStabilizationIntervalCheckMilliseconds = 30000;

    public static int getDefaultStabilizationIntervalCheckMilliseconds() {
        return __defaultStabilizationIntervalCheckMilliseconds;
    }

    public static void setDefaultStabilizationIntervalCheckMilliseconds(int value) {
        __defaultStabilizationIntervalCheckMilliseconds = value;
    }

    private static float __defaultTrendThreshold = 0.2f;

    public static float getDefaultTrendThreshold() {
        return __defaultTrendThreshold;
    }

    public static void setDefaultTrendThreshold(float value) {
        __defaultTrendThreshold = value;
    }

    private static int __defaultWindowSize = 120;

    public static int getDefaultWindowSize() {
        return __defaultWindowSize;
    }

    public static void setDefaultWindowSize(int value) {
        __defaultWindowSize = value;
    }

    public void add(int value) {
        // The sample enters the window before the check, so it already counts toward the average
        // and standard deviation it is compared against.
        this.getRollingWindow().add(value);

        // With the default of 30, the first 29 samples only fill the window, and no state can
        // change until the 30th arrives.
        if (this.getRollingWindow().getCount() >= this.getMinimumSamplesForThresholdDetection()) {
            // The clock is read once per sample, so a due check only runs when the next value
            // arrives, not on a timer.
            this.checkThresholdState(value, UnixTimestamp.getUtcNowMillis());
        }
    }

    private void checkThresholdState(int value, long nowMs) {
        __log.verbose(__connectionId, StringExtensions.format("Checking value {0} against threshold {1} with trend {2}. Rolling Window: {3}", new Object[] { IntegerExtensions.toString(Integer.valueOf(value)), IntegerExtensions.toString(Integer.valueOf(this.getMinimumCalculatedThreshold())), FloatExtensions.toString(Float.valueOf(this.getRollingWindow().getTrendSlope())), this.getRollingWindow().toString() }));

        if (this.getIsStableState()) {
            this.evaluateUnstable(value, nowMs);

            // Tested again because evaluateUnstable may have just moved to Unstable. Decay only
            // runs when this sample did not trigger instability.
            if (this.getIsStableState()) {
                if (this.doStabilizationCheck(nowMs)) {
                    // Each due check while Stable forgives one unstable event, with a floor of 0.
                    // For example, a count of 3 falls to 0 after three due checks, at least 90 s
                    // apart in total with the 30000 ms default.
                    __numberOfUnstableEvents = MathAssistant.max(0, __numberOfUnstableEvents - 1);

                    __log.debug(__connectionId, StringExtensions.format("Stability has been maintained, decreasing unstable count to {0}", IntegerExtensions.toString(Integer.valueOf(__numberOfUnstableEvents))));

                    this.scheduleNextCheck(nowMs);
                }
            }
        } else if (this.getIsUnstableState()) {
            this.evaluateStable(value, nowMs);
        }
    }

    private boolean doStabilizationCheck(long nowMs) {
        // Requires the time to be strictly past the scheduled moment, and fails while the field
        // still holds its initial -1.
        return __nextStabilizationCheckMs > 0 && nowMs > __nextStabilizationCheckMs;
    }

    private void evaluateStable(int value, long nowMs) {
        // Values that arrive between scheduled checks are not evaluated, so the monitor cannot
        // return to Stable before the interval has passed.
        if (this.doStabilizationCheck(nowMs)) {
            __log.debug(__connectionId, StringExtensions.format("Checking if values have stabilized: {0}", this.getRollingWindow().toString()));

            if (this.isStable(value)) {
                // Worked example: with an unstable count of 2, the first good check makes attempts
                // 1, so the state stays Unstable. The second good check makes attempts 2, and 2 >=
                // 2 flips the state to Stable. A count of 0 or 1 flips on the first good check.
                if (this.processStabilizationUpgradeAttempt()) {
                    __log.info(__connectionId, StringExtensions.format("Values have stabilized. Value: {0}, Calculated Threshold: {1}, Trend Slope: {2}", IntegerExtensions.toString(Integer.valueOf(value)), IntegerExtensions.toString(Integer.valueOf(this.getMinimumCalculatedThreshold())), FloatExtensions.toString(Float.valueOf(this.getRollingWindow().getTrendSlope()))));

                    this.transitionState(MetricMonitorState.Stable, value, this.getMinimumCalculatedThreshold(), this.getRollingWindow().getTrendSlope());
                } else {
                    __log.info(__connectionId, StringExtensions.format("Waiting to determine stability. Exceeded events: {0}, Stabilization attempts: {1}", IntegerExtensions.toString(Integer.valueOf(__numberOfUnstableEvents)), IntegerExtensions.toString(Integer.valueOf(__numberOfStabilizationAttempts))));
                }
            } else {
                __log.debug(__connectionId, StringExtensions.format("Values are still unstable: {0}", this.getRollingWindow().toString()));
            }

            // Rescheduled whether or not the values looked stable, so checks repeat once per
            // interval for as long as the state stays Unstable.
            this.scheduleNextCheck(nowMs);
        }
    }

    private void evaluateUnstable(int value, long nowMs) {
        if (this.getIsStableState()) {
            // Needs both a value above the threshold and an upward trend. A spike without the
            // trend, or a value equal to the threshold, leaves the state Stable.
            if (this.isUnstable(value)) {
                // The unstable count is capped at 5.
                __numberOfUnstableEvents = MathAssistant.min(5, __numberOfUnstableEvents + 1);
                // A new unstable event throws away any progress toward stabilizing.
                __numberOfStabilizationAttempts = 0;

                __log.info(__connectionId, StringExtensions.format("Values are unstable. New Unstable Count: {0}, Value: {1}, Calculated Threshold: {2}, Trend Slope: {3}", new Object[] { IntegerExtensions.toString(Integer.valueOf(__numberOfUnstableEvents)), IntegerExtensions.toString(Integer.valueOf(value)), IntegerExtensions.toString(Integer.valueOf(this.getMinimumCalculatedThreshold())), FloatExtensions.toString(Float.valueOf(this.getRollingWindow().getTrendSlope())) }));

                this.transitionState(MetricMonitorState.Unstable, value, this.getMinimumCalculatedThreshold(), this.getRollingWindow().getTrendSlope());
                // Starts the first interval that must pass before a stabilization check can run.
                this.scheduleNextCheck(nowMs);
            }
        }
    }

    private boolean getIsStableState() {
        return Global.equals(this.getState(), MetricMonitorState.Stable);
    }

    private boolean getIsUnstableState() {
        return Global.equals(this.getState(), MetricMonitorState.Unstable);
    }

    public int getMinimumCalculatedThreshold() {
        // An adaptive threshold with a fixed floor, computed in int arithmetic. Average 150 and
        // deviation 40 give 150 + 80 = 230, above the default floor of 200. Average 100 and
        // deviation 20 give 140, so the floor of 200 wins.
        return MathAssistant.max(this.getTwoStandardDeviations(), this.getMinimumThreshold());
    }

    public int getMinimumSamplesForThresholdDetection() {
        return _minimumSamplesForThresholdDetection;
    }

    private void setMinimumSamplesForThresholdDetection(int value) {
        _minimumSamplesForThresholdDetection = value;
    }

    public int getMinimumThreshold() {
        return _minimumThreshold;
    }

    private void setMinimumThreshold(int value) {
        _minimumThreshold = value;
    }

    public RollingWindow getRollingWindow() {
        return _rollingWindow;
    }

    private void setRollingWindow(RollingWindow value) {
        _rollingWindow = value;
    }

    public int getStabilizationCheckIntervalMs() {
        return _stabilizationCheckIntervalMs;
    }

    private void setStabilizationCheckIntervalMs(int value) {
        _stabilizationCheckIntervalMs = value;
    }

    public MetricMonitorState getState() {
        return _state;
    }

    private void setState(MetricMonitorState value) {
        _state = value;
    }

    public float getTrendThreshold() {
        return _trendThreshold;
    }

    private void setTrendThreshold(float value) {
        _trendThreshold = value;
    }

    private int getTwoStandardDeviations() {
        return this.getRollingWindow().getAverage() + this.getRollingWindow().getStandardDeviation() * 2;
    }

    private boolean isStable(int value) {
        // Both this test and isUnstable use strict comparisons, so a value exactly equal to the
        // threshold counts as neither stable nor unstable.
        return value < this.getMinimumCalculatedThreshold() && this.getRollingWindow().isStable(this.getTrendThreshold());
    }

    private boolean isUnstable(int value) {
        return value > this.getMinimumCalculatedThreshold() && this.getRollingWindow().isTrendingUp(this.getTrendThreshold());
    }

    /**
     * Counts one successful check and returns true once attempts reach the unstable count,
     * resetting attempts to 0. The unstable count itself is not lowered here; it only decays later
     * while Stable.
     */
    private boolean processStabilizationUpgradeAttempt() {
        __log.verbose(__connectionId, StringExtensions.format("Attempting Stabilization Upgrade. Number of Stabilization events: {0}, Number of Exceeded events: {1}", IntegerExtensions.toString(Integer.valueOf(__numberOfStabilizationAttempts)), IntegerExtensions.toString(Integer.valueOf(__numberOfUnstableEvents))));

        __numberOfStabilizationAttempts++;

        if (__numberOfStabilizationAttempts >= __numberOfUnstableEvents) {
            __numberOfStabilizationAttempts = 0;

            return true;
        }

        return false;
    }

    private void scheduleNextCheck(long nowMs) {
        __nextStabilizationCheckMs = nowMs + this.getStabilizationCheckIntervalMs();

        __log.debug(__connectionId, StringExtensions.format("Scheduled next check in {0} ms ", IntegerExtensions.toString(Integer.valueOf(this.getStabilizationCheckIntervalMs()))));
    }

    /**
     * Public, so callers can force a state. Listeners are notified only when the state actually
     * changes, and they receive the new state plus the value, threshold and trend passed in.
     */
    public void transitionState(MetricMonitorState state, int value, int threshold, float trend) {
        if (!Global.equals(this.getState(), state)) {
            this.setState(state);

            if (_onStateChange != null) {
                _onStateChange.invoke(new MetricMonitorStateChangeEventArgs(this.getState(), value, threshold, trend));
            }
        }
    }

    /**
     * Null actions are ignored and duplicates are kept, so an action added twice is invoked twice
     * per change.
     */
    public void addOnStateChange(IAction1<MetricMonitorStateChangeEventArgs> action) {
        if (action != null) {
            if (_onStateChange == null) {
                // The dispatcher is created on the first registration. It loops over a copy of the
                // list, so a listener can add or remove listeners during a callback without
                // disturbing the loop.
                _onStateChange = new IAction1<MetricMonitorStateChangeEventArgs>() {
                    public void invoke(MetricMonitorStateChangeEventArgs args) {
                        for (IAction1<MetricMonitorStateChangeEventArgs> listener : new ArrayList<IAction1<MetricMonitorStateChangeEventArgs>>(__onStateChange)) {
                            listener.invoke(args);
                        }
                    }
                };
            }

            try {
                __onStateChange.add(action);
            } catch (Exception ex) {
                Log.error("Could not attach event listener.", ex);
            }
        }
    }

    public void removeOnStateChange(IAction1<MetricMonitorStateChangeEventArgs> action) {
        // A delegate wrapper is swapped for the entry that Global.findIActionDelegate1WithId
        // returns for its id, when there is one. This lets a separate wrapper with the same id
        // remove the registered one.
        if (action instanceof IActionDelegate1) {
            IAction1<MetricMonitorStateChangeEventArgs> matchingAction = Global.findIActionDelegate1WithId(__onStateChange, ((IActionDelegate1<MetricMonitorStateChangeEventArgs>)action).getId());
            if (matchingAction != null) {
                action = matchingAction;
            }
        }

        try {
            // List.remove drops only the first matching entry, and an action that is not
            // registered changes nothing.
            __onStateChange.remove(action);
        }
        catch (Exception ex) {}

        // When no listeners remain, the dispatcher is dropped, so transitionState skips building
        // event args. The next addOnStateChange creates a new dispatcher.
        if (__onStateChange.size() == 0) {
            _onStateChange = null;
        }
    }
}
