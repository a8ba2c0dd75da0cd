package com.allefen;

import android.os.Handler;

/**
 * Provides access to the smartIr on the device.
 */
public class SmartIr
{

	/*
	 * The following values can be used to inform the end-user what went wrong.
	 */
	/**
	 * All's OK
	 */
	public static final int RESPONSE_ALL_OK = 0;
	/**
	 * A failure occurred during initialization.
	 */
	public static final int RESPONSE_INIT_FAILURE = 1;
	/**
	 * A failure occurred during bit writing.
	 */
	public static final int RESPONSE_WRITE_BITS_FAILURE = 2;
	/**
	 * The smartIr doesn't support the specified read mode.
	 * Read mode indicates the type of the data to read from the smartIr.
	 */
	public static final int RESPONSE_READ_MODE_FAILURE = 3;
	/**
	 * The smartIr doesn't support the specified write mode.
	 * Write mode indicates the type of the data to write to the smartIr.
	 */
	public static final int RESPONSE_WRITE_MODE_FAILURE = 4;
	/**
	 * A failure occurred during message reading.
	 */
	public static final int RESPONSE_READ_MSG_FAILURE = 5;
	/**
	 * A failure occurred during message writing.
	 */
	public static final int RESPONSE_WRITE_MSG_FAILURE = 6;
	/**
	 * A failure occurred during transmission.
	 */
	public static final int RESPONSE_TRANSMIT_FAILURE = 7;
	/**
	 * A continuous transmission is already in progress and cannot start a new one.
	 */
	public static final int RESPONSE_TRANSMIT_IN_PROGRESS = 100;
	/**
	 * An attempt to cancel the continuous transmission after it has already been canceled.
	 */
	public static final int RESPONSE_TRANSMIT_ALREADY_CANCELED = 101;
	/**
	 * Receiving requires more memory that is currently available.
	 */
	public static final int RESPONSE_RECEIVE_NOT_ENOUGH_MEMORY = 102;
	/**
	 * A failure occurred during receiving.
	 */
	public static final int RESPONSE_RECEIVE_FAILURE = 103;
	/**
	 * A receive operation (single receive) is already in progress.
	 */
	public static final int RESPONSE_RECEIVE_IN_PROGRESS = 104;
	/**
	 * An attempt to cancel receiving after it has already been canceled.
	 */
	public static final int RESPONSE_RECEIVE_ALREADY_CANCELED = 105;
	/**
	 * The requested operation requires a non-null callback.
	 */
	public static final int RESPONSE_NULL_CALLBACK = 106;

	/**
	 * This class provides a list of all interval types supported by the smartIr.
	 */
	public static final class IntervalType
	{
		/**
		 * A carrier pulse count.
		 */
		public static final int PULSES = 0;

		/**
		 * An interval in microseconds.
		 */
		public static final int MICROSECONDS = 1;
	}

	/**
	 * This class provides a list of all modes specifying how much transmit should be repeated.
	 */
	public static final class TransmitMode
	{
		/**
		 * Transmit the sequence of pulses only once
		 */
		public static final int ONCE = 0;
		/**
		 * Transmit the sequence of pulses repeatedly until cancelled by user
		 */
		public static final int REPEAT_FOREVER = 1;
		/**
		 * Transmit the sequence of pulses repeatedly the given number of times
		 */
		public static final int REPEAT_N_TIMES = 2;
	}

	/**
	 * A callback for smartIr transmission.
	 */
	public interface TransmitCallback
	{
		/**
		 * Called on successful transmission.
		 */
		public void onSuccess();

		/**
		 * Called when transmission has failed.
		 *
		 * @param error The error which occurred during the operation.
		 */
		public void onFailure( SmartIrFailure error );
	};

	/**
	 * A callback for smartIr receiving.
	 */
	public interface ReceiveCallback
	{
		/**
		 * Called when receive has finished successfully.
		 *
		 * @param interval_type The type of pulse in 'pulses' - pulse count or interval in microseconds.
		 * @param pulses A list of IR signal pulses.
		 */
		public void onSuccess( int interval_type, String pulses );

		/**
		 * Called when receive has failed.
		 *
		 * @param error The error which occurred during the operation.
		 */
		public void onFailure( SmartIrFailure error );
	};

	/**
	 * Does the device have a smartIr?
	 */
	public boolean hasIrEmitter()
	{
		// Always false here, so any caller that gates IR features on this check sees the device as
		// having no emitter.
		return false;
	}

	/**
	 * interval_type takes an IntervalType value and repeat_mode a TransmitMode value;
	 * repeat_number goes with REPEAT_N_TIMES.
	 */
	public int transmit( int interval_type, String pulses, String codeHex, int repeat_mode, int repeat_number, int timeout )
	{
		// Always 0, which is RESPONSE_ALL_OK, whatever the arguments.
		return 0;
	}

	/**
	 * RESPONSE_TRANSMIT_ALREADY_CANCELED is the code defined for a second cancel, but this method
	 * returns 0 (RESPONSE_ALL_OK) on every call.
	 */
	public int cancelContinuousTransmit()
	{
		return 0;
	}

	/**
	 * Returns 0 (RESPONSE_ALL_OK) for any callback and handler, null included, so
	 * RESPONSE_NULL_CALLBACK never comes from here.
	 */
	public int registerTransmitCallback( SmartIr.TransmitCallback cb, Handler mCallbackHandler )
	{
		return 0;
	}

	public int unregisterTransmitCallback( SmartIr.TransmitCallback cb )
	{
		return 0;
	}

	/**
	 * The timeout is in milliseconds. Any value, including zero or negative, yields 0
	 * (RESPONSE_ALL_OK).
	 */
	public int receive( int timeoutInMillis )
	{
		return 0;
	}

	/**
	 * Returns 0 on every call, never RESPONSE_RECEIVE_ALREADY_CANCELED.
	 */
	public int cancelReceiving()
	{
		return 0;
	}

	/**
	 * Same contract as registerTransmitCallback: 0 for any callback and handler, null included.
	 */
	public int registerReceiveCallback( ReceiveCallback callback, Handler mCallbackHandler )
	{
		return 0;
	}

	public int unregisterReceiveCallback( ReceiveCallback callback )
	{
		return 0;
	}
}
