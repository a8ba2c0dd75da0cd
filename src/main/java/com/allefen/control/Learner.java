/*
 * Provides the base class for code learners, which the factories build by category as BasicLearner
 * or ExtendedLearner over a DeviceDataSource. All learners share one static event hub. Each
 * factory registers the new instance's listener on that hub; the listener logs learning events and
 * switches the instance's state between 0 and 1 on events 21 and 23. Connecting, learning and
 * sending here only log and return false, for the subclasses to replace.
 */
package com.allefen.control;

import com.allefen.control.fruit.BasicLearner;
import com.allefen.control.fruit.ExtendedLearner;
import com.allefen.data.DeviceDataSource;
import com.allefen.ir.model.IrCodeset;
import com.allefen.util.Logger;
import com.allefen.util.TaskRunner.EventSource;
import com.allefen.util.TaskRunner.EventSource.EventListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Learner {
    private static final String TAG = Learner.class.getName();
    /**
     * Static, so every learner's listener and every addListener call share one hub, and each
     * learner hears all events that pass its filter.
     */
    public static final LearnerEventHub eventHub = new LearnerEventHub();
    /**
     * Index 0 is LearningState and index 1 is IdleLearnerState; the array only names the state in
     * setState's log.
     */
    private static final LearnerState[] STATES = new LearnerState[]{
            new LearningState(), new IdleLearnerState()
    };
    protected DeviceDataSource data;
    /**
     * Starts at 0 and is switched only by setState.
     */
    private final AtomicInteger state = new AtomicInteger(0);
    private final EventListener listener = new EventListener() {
        @Override
        public final void onEvent(final int type, final Object sender, final Object... args) {
            // Reacts to events sent by this learner's own data source or by any DeviceBase; all
            // other senders are ignored.
            if (sender.equals(data) || sender instanceof DeviceBase) {
                switch (type) {
                    case 14:
                        Logger.debug(TAG, "learned");
                        break;
                    case 24:
                        Logger.error(TAG, "fruit error " + args[0]);
                        break;
                    case 13:
                        Logger.debug(TAG, "learning canceled");
                        break;
                    case 17:
                        Logger.debug(TAG, "error learn halted");
                        break;
                    case 16:
                        Logger.debug(TAG, "error learn tilt");
                        break;
                    case 15:
                        Logger.debug(TAG, "error learn timeout");
                        break;
                    case 32:
                        Logger.debug(TAG, "sending command");
                        break;
                    case 33:
                        Logger.debug(TAG, "command sent");
                        break;
                    case 21:
                        // Event 21 moves state 1 to 0 and event 23 moves 0 to 1; in any other
                        // state the event leaves the state unchanged, so repeats do nothing.
                        if (1 == getState()) {
                            setState(0);
                        }
                        break;
                    case 23:
                        if (getState() == 0) {
                            setState(1);
                        }
                        break;
                    default:
                        Logger.debug(TAG, "unknown event received " + type);
                        break;
                }
            }
        }
    };

    protected Learner(final DeviceDataSource data) {
        this.data = data;
    }

    /**
     * Category 0 gives BasicLearner and 20 gives ExtendedLearner; any other category throws before
     * registration. The new learner is registered on the shared hub before it is returned.
     */
    public static Learner createLearner(final int category, final String brand) {
        Learner fruit = null;
        switch (category) {
            case 0:
                fruit = new BasicLearner();
                break;
            case 20:
                fruit = new ExtendedLearner();
                break;
            default:
                throw new IllegalArgumentException("bad fruit - category " + category);
        }
        fruit.registerListener();
        return fruit;
    }

    /**
     * Same choice as createLearner, but the category comes from the data source, which is passed
     * to the constructor.
     */
    public static Learner createFromData(final DeviceDataSource data) {
        Learner fruit = null;
        switch (data.getCategoryId()) {
            case 0:
                fruit = new BasicLearner(data);
                break;
            case 20:
                fruit = new ExtendedLearner(data);
                break;
            default:
                throw new IllegalArgumentException("bad fruit - category " + data.getCategoryId());
        }
        fruit.registerListener();
        return fruit;
    }

    public DeviceDataSource getData() {
        return data;
    }

    public String getBrand() {
        return data.getBrand();
    }

    public String getModel() {
        return data.getModel();
    }

    public void onConnectionChanged(final boolean connected, final String driver, final boolean success) {
    }

    public void reset() {
    }

    /**
     * Returns the same object as getData.
     */
    public DeviceDataSource getInfo() {
        return data;
    }

    /**
     * Base defaults log and return false, meaning the action did not happen.
     */
    public boolean connect() {
        Logger.debug(TAG, "connect not implemented");
        return false;
    }

    public boolean sendCommand(final List<IrCodeset> codes) {
        Logger.debug(TAG, "sendCommand not implemented");
        return false;
    }

    public boolean learnCommand(final int button) {
        Logger.debug(TAG, "learnCommand not implemented");
        return false;
    }

    public boolean cancelLearning() {
        Logger.debug(TAG, "cancelLearning not implemented");
        return false;
    }

    public boolean canLearn() {
        Logger.debug(TAG, "canLearn not implemented");
        return false;
    }

    public boolean disconnect() {
        Logger.debug(TAG, "disconnect not implemented");
        return false;
    }

    /**
     * Both factories call this; a learner built any other way hears no hub events until it is
     * called.
     */
    public void registerListener() {
        eventHub.addListener(listener);
    }

    public static class LearnerEventHub extends EventSource {
    }

    public abstract static class LearnerState {
    }

    public static class IdleLearnerState extends LearnerState {
    }

    public static class LearningState extends LearnerState {
    }

    /**
     * STATES is indexed for the log first, so a value other than 0 or 1 throws and leaves the
     * state unchanged.
     */
    public synchronized void setState(final int state) {
        Logger.info(TAG, "changing state to " + Learner.STATES[state].getClass().getName());
        this.state.set(state);
    }

    public int getState() {
        return state.get();
    }

    /**
     * Adds to the shared static hub, so the listener hears events for all learners, not just this
     * one.
     */
    public void addListener(final EventListener listener) {
        eventHub.addListener(listener);
    }

    public void removeListener(final EventListener listener) {
        eventHub.removeListener(listener);
    }
}
