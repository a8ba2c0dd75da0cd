/*
 * Queries the singleton IR database manager through its callback API and turns each asynchronous
 * answer into a value the test thread can check. Every callback pushes success, result and message
 * into a bounded queue, and next takes them out in order under a time limit. Each query must
 * therefore be followed by exactly one next call. The test first waits until the database answers,
 * then checks lookups by function, brand and codeset.
 */
package com.allefen.live;

import com.allefen.content.RoomManagerTest.Result;
import com.allefen.ir.model.IrCodeset;
import com.allefen.util.TaskRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.allefen.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IrDatabaseManagerTest
{
    /**
     * Holds at most four answers; add throws if a fifth arrives before any is taken.
     */
    private final BlockingQueue<Object[]> answers = new ArrayBlockingQueue<Object[]>( 4 );

    private <T> TaskRunner.ResultCallback<T> answer()
    {
        return new TaskRunner.ResultCallback<T>()
        {
            @Override
            public void execute( boolean success, T result, String msg )
            {
                answers.add( new Object[] { success, result, msg } );
            }
        };
    }

    private Object[] next() throws InterruptedException
    {
        // Waits up to 20 seconds; a timeout returns null, which the assertion turns into a failure
        // named no answer.
        Object[] answer = answers.poll( 20, TimeUnit.SECONDS );
        assertTrue( "no answer", answer != null );
        return answer;
    }

    @SuppressWarnings( "unchecked" )
    @Test
    public void findsCodesByBrandFunctionAndCodeset() throws Exception
    {
        IrDatabaseManager manager = IrDatabaseManager.getInstance();
        // The app opens the database as it starts.
        waitFor( () -> new Result<Set<Integer>>().call( r -> manager.getPreloadedBrandIds( 1, r ) ).ok() );
        manager.getUesIdsForFunction( "Power", 1, 1, this.<List<IrCodeset>>answer() );
        // Index 1 of the answer array is the result; the unchecked cast relies on the callback
        // type passed just above.
        List<IrCodeset> power = ( List<IrCodeset> ) next()[1];
        assertEquals( "1001 1002", power.get( 0 ).getId() + " " + power.get( 1 ).getId() );
        assertEquals( "Toggle", power.get( 1 ).getUesData().getType() );
        manager.getPreloadedBrandIds( 1, this.<Set<Integer>>answer() );
        assertEquals( "[1, 2]", next()[1].toString() );
        manager.getCodesetsByBrand( 2, 1, this.<List<IrCodeset>>answer() );
        List<IrCodeset> box = ( List<IrCodeset> ) next()[1];
        assertEquals( "3001 Power", box.get( 0 ).getId() + " " + box.get( 0 ).getFunctionName() );
        manager.getUesIdsForCodeset( 2001, this.<List<IrCodeset>>answer() );
        List<IrCodeset> codeset = ( List<IrCodeset> ) next()[1];
        // The last entry of codeset 2001 is a Delay function whose IR code is 19000.
        assertEquals( "Delay 19000", codeset.get( codeset.size() - 1 ).getFunctionName() + " " + codeset.get( codeset.size() - 1 ).getIrCode() );
    }
}
