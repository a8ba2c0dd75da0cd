/*
 * The contract the learners use for a blaster chip: start it before sending or learning and stop
 * it when done. irSend takes one text request per code.
 */
package com.allefen.control.fruit;

/** An IR blaster chip: start and stop it, send a code ("qty,freq,f1,f2,..." in carrier cycles), learn one. */
public interface IrDevice
{
    /** Sends the code; returns the milliseconds spent, 0 when it could not send. */
    long irSend( String request );

    void start();

    void stop();

    /** Starts learning a code for up to the given seconds (-1: until cancelled). */
    boolean irLearn( int timeoutSecs );

    boolean irCancel();

    boolean canLearn();
}
