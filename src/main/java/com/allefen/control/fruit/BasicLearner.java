/*
 * Sends IR codes from the phone. connect and disconnect start or stop the vendor chip only when
 * Android reports no usable IR emitter. sendCommand walks a list of codes, sleeping for Delay
 * codes and handing every other code's frames to transmit. transmit converts carrier-cycle counts
 * to microseconds for Android's emitter, or passes them to the chip as a text request. The emitter
 * is looked up again on every call, through the context held in ConfigStore, which must be set.
 */
package com.allefen.control.fruit;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.ConsumerIrManager;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.control.Learner;
import com.allefen.data.BaseDataSource;
import com.allefen.data.DeviceDataSource;
import com.allefen.ir.model.IrCodeset;
import com.allefen.ir.model.UesData;
import com.allefen.util.Logger2;

import java.util.List;

/**
 * The phone's own IR emitter (Android's ConsumerIrManager, else the vendor's chip through
 * BaseIrLearner) as a send-only learner, category 0. A code's frames are carrier-cycle counts;
 * Android's emitter takes microseconds.
 */
public class BasicLearner extends Learner
{
    private static final String TAG = BasicLearner.class.getName();

    /** The vendor's IR chip, send only, for a phone without Android's emitter. */
    private final IrDevice chip;

    public BasicLearner()
    {
        this( null );
    }

    public BasicLearner( DeviceDataSource data )
    {
        super( data );
        // data must be null or a BaseDataSource, else the cast throws. The chip is made even when
        // Android's emitter will be used.
        chip = new BaseIrLearner( ( BaseDataSource ) data );
    }

    @Override
    public boolean connect()
    {
        if( emitter() == null )
            chip.start();
        return true;
    }

    @Override
    public boolean disconnect()
    {
        if( emitter() == null )
            chip.stop();
        return true;
    }

    /**
     * Sends the codes in turn (events 32 before and 33 after); a Delay code pauses for its length
     * in carrier cycles. A toggle code sends the main frame that IrControl picked for it.
     */
    @Override
    public boolean sendCommand( List<IrCodeset> codes )
    {
        // Listeners get the data source when there is one, else this learner.
        Object sender = data != null ? data : this;
        eventHub.fireEvent( 32, sender );
        try
        {
            for( IrCodeset code : codes )
            {
                UesData ues = code.getUesData();
                int freq = Integer.parseInt( ues.getFrequency() );
                if( "Delay".equalsIgnoreCase( code.getFunctionName() ) )
                {
                    if( code.getIrCode() != null )
                        Thread.sleep( Long.parseLong( code.getIrCode() ) * 1000 / freq );
                }
                else if( !transmit( freq, "toggle".equalsIgnoreCase( ues.getType() ) ? ues.getMainFrame() : ues.getIrFrames() ) )
                    return false;
            }
        }
        catch( Exception e )
        {
            // A bad number, a zero frequency or an interrupted sleep lands here. The send stops,
            // returns false and fires no event 33, just as after a failed transmit.
            Logger2.error( TAG, "cannot send " + codes, e );
            return false;
        }
        eventHub.fireEvent( 33, sender );
        return true;
    }

    /** Sends one code's frames ("f1,f2,..." or space separated) at the frequency. */
    protected boolean transmit( int freq, String frames )
    {
        ConsumerIrManager ir = emitter();
        if( ir == null )
        {
            // The request is "1,freq,frames": frames "38 19" at 38000 Hz become "1,38000,38,19".
            // true is returned once the request is handed over.
            chip.irSend( "1," + freq + "," + frames.trim().replace( ' ', ',' ) );
            return true;
        }
        String[] parts = frames.trim().split( "[, ]+" );
        int[] pattern = new int[parts.length];
        for( int i = 0; i < parts.length; i++ )
            pattern[i] = ( int ) ( Long.parseLong( parts[i] ) * 1000000L / freq );
        ir.transmit( freq, pattern );
        return true;
    }

    private static ConsumerIrManager emitter()
    {
        Context context = ConfigStore.get( AppKeys.CONTEXT );
        // null sends through the chip instead, because either the device lacks the IR feature or
        // the service has no emitter.
        if( !context.getPackageManager().hasSystemFeature( PackageManager.FEATURE_CONSUMER_IR ) )
            return null;
        ConsumerIrManager ir = ( ConsumerIrManager ) context.getSystemService( Context.CONSUMER_IR_SERVICE );
        return ir != null && ir.hasIrEmitter() ? ir : null;
    }
}
