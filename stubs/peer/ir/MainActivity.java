package peer.ir;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vendor's IR blaster library (a chip that sends and learns IR codes). It sends
 * nowhere: each send is recorded in sent() as "qty:code". Learning answers with the code last
 * handed to handCode(), as if the user had pressed a key on the physical remote.
 */
public class MainActivity
{
    private static final List<String> sent = new ArrayList<String>();
    private static int handedFrequency;
    private static String handedCode;
    private static boolean learning;

    /** The codes sent so far, as "qty:freq,f1,f2,...". */
    public static synchronized List<String> sent()
    {
        return new ArrayList<String>( sent );
    }

    /** The code the chip reads the next time it learns (carrier-cycle counts, comma separated). */
    public static synchronized void handCode( int frequency, String code )
    {
        handedFrequency = frequency;
        handedCode = code;
    }

    public void DeviceInit()
    {
    }

    public void PowerOn()
    {
    }

    public void PowerOff()
    {
    }

    public void DeviceExit()
    {
    }

    public void SendIR( String code, int qty )
    {
        synchronized( MainActivity.class )
        {
            sent.add( qty + ":" + code );
        }
    }

    /** 0: learning started. */
    public int StartLearning()
    {
        synchronized( MainActivity.class )
        {
            learning = true;
            return 0;
        }
    }

    public int StopLearning()
    {
        synchronized( MainActivity.class )
        {
            learning = false;
            return 0;
        }
    }

    /** Non-zero once a code is ready: while learning and a code has been handed over. */
    public int GetLearningStatus()
    {
        synchronized( MainActivity.class )
        {
            return learning && handedCode != null ? 1 : 0;
        }
    }

    public int ReadIRFrequency()
    {
        synchronized( MainActivity.class )
        {
            return handedFrequency;
        }
    }

    /** The handed code; reading it ends the learn. */
    public String ReadIRCode()
    {
        synchronized( MainActivity.class )
        {
            String code = handedCode;
            handedCode = null;
            learning = false;
            return code;
        }
    }
}
