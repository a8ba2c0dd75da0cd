/*
 * Drives an IR transceiver through a MainActivity instance: start and stop power it up and down,
 * and irSend transmits a "qty,code" request. The learning flag is inverted, true meaning idle, and
 * it starts true; irSend refuses to transmit while it is false. learnPoller is the polling loop
 * for a learn in progress: while the flag is false it checks the transceiver every 500 ms, then
 * publishes the captured frame, reports a code that is too long, or gives up once the timeout
 * passes. This class itself never sets the flag to false, and irLearn, irCancel and canLearn all
 * report false.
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

public class BaseIrLearner implements IrDevice {

    private static final String logTag = BaseIrLearner.class.getName();
    protected final BaseDataSource device;

    protected final MainActivity irInterface;

    //learn related
    protected final AtomicBoolean learning = new AtomicBoolean(true);
    /**
     * learnStartMillis and learnTimeoutSecs together bound a learn: the poller ends it once the
     * current time minus the start time reaches the timeout times 1000 ms, and a timeout of -1
     * lets it poll with no limit.
     */
    protected final AtomicLong learnStartMillis = new AtomicLong();
    protected final AtomicInteger learnTimeoutSecs = new AtomicInteger();
    /**
     * Each run is one poll and reschedules itself through TaskRunner while the learn is still
     * pending; a run that finds the flag true does nothing, which ends the loop.
     */
    protected final Runnable learnPoller = new Runnable() {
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
                    // For a code "9000,4500,560,1690" the loop keeps 9000, the first value of at
                    // least 1000, and 4500, the second, then breaks, so the frame is [9000, 4500];
                    // with fewer than two such values every value is kept. A non-numeric value
                    // throws NumberFormatException out of the run, after the flag is already back
                    // to idle.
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
                    // The length is the summed values times 1000 divided by the frequency, in
                    // integer division: [9000, 4500] at 38000 gives 13500000 / 38000 = 355, which
                    // passes and is published as event 14 with repeat count 1, the frequency and
                    // the frame. A frequency of 0 throws ArithmeticException.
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
                    // Nothing captured yet: a timeout of -1 keeps polling with no limit; otherwise
                    // polling goes on until the elapsed ms reach the timeout times 1000.
                    long timeout = learnTimeoutSecs.get();
                    if (timeout == -1) {
                        TaskRunner.runInBackgroundDelayed(BaseIrLearner.class.getName(), "continue learning runnable", this, 500);
                    } else {
                        long now = System.currentTimeMillis();
                        long start = learnStartMillis.get();
                        long delta = now - start;
                        // On timeout the flag returns to idle before StopLearning, so this run
                        // does not reschedule; event 15 is then fired with no data.
                        if (delta >= timeout * 1000) {
                            //stop learning
                            learning.set(true);
                            irInterface.StopLearning();
                            Logger2.debug(logTag, "Learn IR error = ERR_LEARNING_TIMEOUT, trigger again");
                            Learner.eventHub.fireEvent(15, device, (Object[]) null);
                        } else {
                            TaskRunner.runInBackgroundDelayed(BaseIrLearner.class.getName(), "continue learning runnable", this, 500);
                        }
                    }
                }
            }
        }
    };

    public BaseIrLearner(BaseDataSource device) {
        this.device = device;
        irInterface = new MainActivity();
    }

    /**
     * Splits the request at its first comma into a repeat count and the code, so "3,38000,100"
     * gives qty 3 and code "38000,100". Returns 0 without sending while a learn is pending;
     * otherwise it returns the elapsed ms, which can be 0. It does so even when parsing fails, for
     * example with no comma or a non-numeric count, because the exception is only logged.
     */
    @Override
    public long irSend(String requst) {
        long start = System.currentTimeMillis();
        long sentTime = 0;
        if (!learning.get()) {
            Logger2.debug(logTag, "Can't send IR while learning, cancel or wait for timeout");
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
            sentTime = end - start;
        }
        return sentTime;
    }

    /**
     * DeviceInit runs before PowerOn; any Exception is logged rather than thrown, so the caller
     * can't tell whether the device came up.
     */
    @Override
    public void start() {
        try {
            irInterface.DeviceInit();
            irInterface.PowerOn();
        } catch (Exception e) {
            Logger2.error(logTag, logTag, e);
        }
    }

    /**
     * Powers off before DeviceExit, the reverse of start; any Exception is logged, not thrown.
     */
    @Override
    public void stop() {
        try {
            irInterface.PowerOff();
            irInterface.DeviceExit();
        } catch (Exception e) {
            Logger2.error(logTag, logTag, e);
        }
    }

    @Override
    public boolean irLearn(int timeoutSecs) {
        return false;
    }

    @Override
    public boolean irCancel() {
        return false;
    }

    @Override
    public boolean canLearn() {
        return false;
    }
}
