/*
 * Wraps the same IR transceiver for sending and power, with learning added: irLearn starts a
 * capture and schedules learnPoller, which polls every 500 ms until a code is captured, is found
 * too long, or times out, and irCancel stops it. The learning flag is inverted, true being idle
 * and false a learn in progress. irSend, irLearn, irCancel and the poller all read it to know
 * whether a learn is pending. learnStartMillis and learnTimeoutSecs are written by irLearn and
 * read by the poller. canLearn always reports true.
 */
package com.allefen.control.fruit;

import com.allefen.control.Learner;
import com.allefen.data.BaseDataSource;
import com.allefen.util.Logger2;
import com.allefen.util.TaskRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import peer.ir.MainActivity;

public class ZteIrLearner implements IrDevice {

    private static final String logTag = ZteIrLearner.class.getName();
    private BaseDataSource device;

    protected final MainActivity irInterface;

    //learn related
    private final AtomicBoolean learning = new AtomicBoolean(true);
    /**
     * The timeout is in seconds, compared with elapsed milliseconds as timeout * 1000, and -1
     * means no limit. Each irLearn call refreshes both, including a call made while a learn is
     * already pending.
     */
    private final AtomicLong learnStartMillis = new AtomicLong();
    private final AtomicInteger learnTimeoutSecs = new AtomicInteger();
    /**
     * One run is one poll, rescheduled through TaskRunner after 500 ms while nothing is captured
     * and time remains; a run that finds the flag true does nothing, which is how irCancel ends
     * the loop.
     */
    private final Runnable learnPoller = new Runnable() {
        @Override
        public void run() {
            if (!learning.get()) {
                if (irInterface.GetLearningStatus() != 0) {
                    //done learned
                    learning.set(true);
                    int freq = irInterface.ReadIRFrequency();
                    String irCode = irInterface.ReadIRCode();
                    String[] irRawData = irCode.split(",");
                    List<Integer> irMainFrame = new ArrayList<>();
                    // stop after the second long (>= 1000) pulse
                    int index = 0;
                    // The captured code is a comma-separated list of integers, kept up to and
                    // including the second value of at least 1000, so "9000,4500,560,1690" yields
                    // [9000, 4500].
                    for (String s : irRawData) {
                        int mainFrame = Integer.valueOf(s);
                        irMainFrame.add(mainFrame);
                        if ((mainFrame >= 1000) && (++index == 2)) {
                            break;
                        }
                    }
                    int[] mainFrame = new int[irMainFrame.size()];
                    int tmpTime = 0;
                    for (int i = 0; i < irMainFrame.size(); i++) {
                        tmpTime += irMainFrame.get(i);
                        mainFrame[i] = irMainFrame.get(i);

                    }
                    // Integer-divided length check: [9000, 4500] at 38000 gives 13500000 / 38000 =
                    // 355, under the limit, so event 14 carries repeat count 1, the frequency and
                    // the frame. A result of 1999 or more fires event 17 with no data.
                    long timeout = (long) (tmpTime * 1000) / freq;
                    if (timeout + 1 < 2000) {
                        Learner.eventHub.fireEvent(14, device, 1, freq, mainFrame);
                        Logger2.debug(logTag, "LEARNED repeatCount: 1");
                        Logger2.debug(logTag, "LEARNED Freq:" + freq);
                        Logger2.debug(logTag, "LEARNED mainFrame:" + Arrays.toString(mainFrame));
                    } else {
                        Logger2.debug(logTag, "Learn IR error = ERRORLEARNHALTED, over 2 secs of IR code, impossilbe!");
                        Learner.eventHub.fireEvent(17, device, (Object[]) null);
                    }
                } else {
                    long timeout = learnTimeoutSecs.get();
                    if (timeout == -1) {
                        TaskRunner.runInBackgroundDelayed(ZteIrLearner.class.getName(), "continue learning runnable", this, 500);
                    } else {
                        long now = System.currentTimeMillis();
                        long start = learnStartMillis.get();
                        long delta = now - start;
                        // On timeout the flag is reset to idle first, so this run does not
                        // reschedule; the capture is then stopped and event 15 is fired.
                        if (delta >= timeout * 1000) {
                            //stop learning
                            learning.set(true);
                            irInterface.StopLearning();
                            Logger2.debug(logTag, "Learn IR error = ERR_LEARNING_TIMEOUT, trigger again");
                            Learner.eventHub.fireEvent(15, device, (Object[]) null);
                        } else {
                            TaskRunner.runInBackgroundDelayed(ZteIrLearner.class.getName(), "continue learning runnable", this, 500);
                        }
                    }
                }
            }
        }
    };

    public ZteIrLearner(BaseDataSource dev) {
        device = dev;
        irInterface = new MainActivity();
    }

    /**
     * The request is "qty,code". For "3,38000,100,200", qty is 3 and code is "38000,100,200".
     * Returns 0 without sending while learning. Otherwise returns elapsed ms, at least 1 (a send
     * can take under a millisecond), including when parsing fails and the error is logged.
     */
    @Override
    public long irSend(String requst) {
        long start = System.currentTimeMillis();
        long sentTime;
        if (!learning.get()) {
            Logger2.debug(logTag, "Can't send IR while learning, cancel or wait for timeout");
            sentTime = 0;
        } else {
            try {
                int index = requst.indexOf(',');
                int qty = Integer.parseInt(requst.substring(0, index));
                String code = requst.substring(index + 1);
                irInterface.SendIR(code, qty);
            } catch (Exception e) {
                Logger2.error(logTag, logTag, e);
            }
            long end = System.currentTimeMillis();
            sentTime = Math.max(1, end - start);
        }
        return sentTime;
    }

    /**
     * DeviceInit must precede PowerOn. Only Error is caught here, so an Exception thrown by the
     * interface reaches the caller.
     */
    @Override
    public void start() {
        try {
            irInterface.DeviceInit();
            Logger2.debug(logTag, "start() ztelib.DeviceInit() called");
            irInterface.PowerOn();
            Logger2.debug(logTag, "start() ztelib.PowerOn() called");
        } catch (Error e) {
            Logger2.error(logTag, e.toString());
        }
    }

    /**
     * Powers off before DeviceExit, the reverse of start; as in start, only Error is caught and
     * logged.
     */
    @Override
    public void stop() {
        try {
            irInterface.PowerOff();
            Logger2.debug(logTag, "stop() ztelib.PowerOff() called");
            irInterface.DeviceExit();
            Logger2.debug(logTag, "stop() ztelib.PowerOff(), DeviceExit() called");
        } catch (Error e) {
            Logger2.error(logTag, e.toString());
        }
    }

    /**
     * Returns true both when a new capture starts and when one is already pending; in the pending
     * case it only restarts the window with the new timeout and the current time, without calling
     * StartLearning. For a new capture, a non-zero StartLearning result returns false and leaves
     * the flag idle.
     */
    @Override
    public boolean irLearn(int timeoutSecs) {
        boolean result = true;
        if (!learning.get()) {
            learnTimeoutSecs.set(timeoutSecs);
            learnStartMillis.set(System.currentTimeMillis());
            Logger2.debug(logTag, "Already learning");
        } else {
            int dhResult = irInterface.StartLearning();
            if (dhResult == 0) {
                // The timeout and start time are written before the flag is cleared and the poller
                // is scheduled, so the first poll already sees them; clearing the flag also blocks
                // irSend until the learn ends.
                learnTimeoutSecs.set(timeoutSecs);
                learnStartMillis.set(System.currentTimeMillis());
                learning.set(false);//triggered
                TaskRunner.runInBackgroundDelayed(ZteIrLearner.class.getName(), "start learning runnable", learnPoller, 500);
                Logger2.debug(logTag, "Triggered IR learning");
            } else {
                Logger2.debug(logTag, "Failed to trigger IR learning");
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns true when no learn is pending. Otherwise the flag goes to idle before StopLearning,
     * so the next scheduled poll does nothing and irSend works again even when StopLearning
     * returns non-zero, in which case this returns false.
     */
    @Override
    public boolean irCancel() {
        boolean result = true;
        if (learning.get()) {
            Logger2.debug(logTag, "Already canceled learning");
        } else {
            learning.set(true);
            int dhResult = irInterface.StopLearning();
            if (dhResult == 0) {
                Logger2.debug(logTag, "Stopped learning");
            } else {
                Logger2.debug(logTag, "Failed to stop learning = " + dhResult);
                result = false;
            }
        }
        return result;
    }

    @Override
    public boolean canLearn() {
        return true;
    }
}
