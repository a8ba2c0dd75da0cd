/*
 * Drives a learning blaster through ZteIrLearner for both sending and learning. connect,
 * disconnect and transmit go to that device instead of BasicLearner's chip. sendCommand's loop,
 * delays and events are therefore inherited, while each frame goes out here, and the learning
 * calls pass straight through.
 */
package com.allefen.control.fruit;

import com.allefen.data.BaseDataSource;
import com.allefen.data.DeviceDataSource;

/**
 * A learning IR blaster, category 20, driven through the vendor's chip (ZteIrLearner): it sends
 * codes like BasicLearner and learns new ones, reported on Learner.eventHub (14 learned, 15
 * timeout, 17 halted).
 */
public class ExtendedLearner extends BasicLearner
{
    /** How long a learn waits for the user to press a key on the physical remote. */
    private static final int LEARN_TIMEOUT_SECS = 15;

    private final IrDevice device;

    public ExtendedLearner()
    {
        this( null );
    }

    public ExtendedLearner( DeviceDataSource data )
    {
        super( data );
        // The superclass still makes its own BaseIrLearner, but the overridden connect and
        // disconnect here neither start nor stop it.
        device = new ZteIrLearner( ( BaseDataSource ) data );
    }

    @Override
    public boolean connect()
    {
        device.start();
        return true;
    }

    @Override
    public boolean disconnect()
    {
        device.stop();
        return true;
    }

    @Override
    public boolean canLearn()
    {
        return device.canLearn();
    }

    @Override
    public boolean learnCommand( int button )
    {
        return device.irLearn( LEARN_TIMEOUT_SECS );
    }

    @Override
    public boolean cancelLearning()
    {
        return device.irCancel();
    }

    @Override
    protected boolean transmit( int freq, String frames )
    {
        // irSend returns the milliseconds spent, or 0 when it could not send, so only a positive
        // result counts as sent.
        return device.irSend( "1," + freq + "," + frames.trim().replace( ' ', ',' ) ) > 0;
    }
}
