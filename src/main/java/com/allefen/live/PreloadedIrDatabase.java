/*
 * Answers read-only lookups on a bundled IR code database, turning rows of ir_code into IrCodeset
 * objects. Each lookup runs its query on the calling thread and reports to the given callback
 * before returning. It reports either success with a list or set, possibly empty, or failure with
 * null and the exception's message. The code lookups share one private helper, which appends its
 * where text, including ORDER BY, to a select of CODE_COLUMNS; readCode then maps each row by
 * column position.
 */
package com.allefen.live;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.allefen.ir.model.IrCodeset;
import com.allefen.ir.model.UesData;
import com.allefen.util.Logger2;
import com.allefen.util.StreamUtils;
import com.allefen.util.TaskRunner;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The IR code database that ships with the app (asset irdb.sqlite, copied to the database path):
 * one ir_code table of codes, each with its codeset, device type and brand. Queries answer on the
 * calling thread.
 */
public class PreloadedIrDatabase
{
    private static final String TAG = PreloadedIrDatabase.class.getName();
    /** The columns readCode reads, in its order; the local database's ir_code table has them too. */
    public static final String CODE_COLUMNS = "codeset_id, func_name, display_name, ues, frequency, repeat_type, main_frame, repeat_frame, "
            + "toggle_frame_1, toggle_frame_2, repeat_count, is_input, rank, ir";

    /**
     * One connection is held for the object's life; close ends it, and queries after that fail.
     */
    private final SQLiteDatabase db;

    public PreloadedIrDatabase( Context context )
    {
        // The file must already be at the database path, since openDatabase throws if it cannot
        // open it. The connection is read-only, so nothing here writes.
        db = SQLiteDatabase.openDatabase( context.getDatabasePath( "irdb.sqlite" ).getPath(), null, SQLiteDatabase.OPEN_READONLY );
    }

    public void close()
    {
        db.close();
    }

    /** The codes of the function in each codeset of the brand and device type, best ranked first. */
    public void getUESIdsForFunction( String function, int deviceType, int brandId, TaskRunner.ResultCallback<List<IrCodeset>> callback )
    {
        // Ties in rank fall back to codeset_id, so the order is the same between calls.
        query( "func_name = ? AND device_type = ? AND brand_id = ? ORDER BY rank, codeset_id", callback, function,
                String.valueOf( deviceType ), String.valueOf( brandId ) );
    }

    /** Every code of the codeset. */
    public void getUesIdsForCodeset( int codesetId, TaskRunner.ResultCallback<List<IrCodeset>> callback )
    {
        query( "codeset_id = ? ORDER BY rank", callback, String.valueOf( codesetId ) );
    }

    /** Every code of the brand's codesets for the device type, codeset by codeset. */
    public void getCodesetForBrands( int deviceType, int brandId, TaskRunner.ResultCallback<List<IrCodeset>> callback )
    {
        query( "device_type = ? AND brand_id = ? ORDER BY codeset_id, rank", callback, String.valueOf( deviceType ), String.valueOf( brandId ) );
    }

    /** The ids of the brands that have codes for the device type. */
    public void getBrandsByDeviceType( int deviceType, TaskRunner.ResultCallback<Set<Integer>> callback )
    {
        // Keeps brand ids in the order the query returns them; DISTINCT already removes repeats.
        Set<Integer> brands = new LinkedHashSet<Integer>();
        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery( "SELECT DISTINCT brand_id FROM ir_code WHERE device_type = ?", new String[] { String.valueOf( deviceType ) } );
            while( cursor.moveToNext() )
                brands.add( cursor.getInt( 0 ) );
        }
        catch( Exception e )
        {
            Logger2.error( TAG, "brand query failed", e );
            callback.execute( false, null, e.getMessage() );
            return;
        }
        finally
        {
            StreamUtils.closeQuietly( cursor );
        }
        // Runs after the cursor is closed; when nothing matches, the result is success with an
        // empty set.
        callback.execute( true, brands, null );
    }

    /** Reads a code from a row of CODE_COLUMNS. */
    public static IrCodeset readCode( Cursor c )
    {
        // Fields are read by position, so reordering CODE_COLUMNS shifts every value built here.
        // Column 3, ues, feeds both UesData and the IrCodeset, and the last three UesData
        // arguments are always null from this table.
        UesData ues = new UesData( c.getInt( 3 ), c.getString( 5 ), c.getString( 4 ), c.getInt( 10 ), c.getString( 6 ), c.getString( 7 ),
                c.getString( 8 ), c.getString( 9 ), null, null, null );
        // is_input counts as true only when it is exactly 1. functionId and continueMode are
        // always 0 here, and encodedBinary is null.
        IrCodeset code = new IrCodeset( c.getString( 0 ), c.getString( 1 ), 0, c.getString( 2 ), c.getInt( 3 ), ues, c.getInt( 12 ),
                c.getInt( 11 ) == 1, null, 0 );
        code.setIrCode( c.getString( 13 ) );
        return code;
    }

    private void query( String where, TaskRunner.ResultCallback<List<IrCodeset>> callback, String... args )
    {
        List<IrCodeset> codes = new ArrayList<IrCodeset>();
        Cursor cursor = null;
        try
        {
            // Only values go through bound arguments, while the where text is concatenated, so
            // callers pass fixed clauses.
            cursor = db.rawQuery( "SELECT " + CODE_COLUMNS + " FROM ir_code WHERE " + where, args );
            while( cursor.moveToNext() )
                codes.add( readCode( cursor ) );
        }
        catch( Exception e )
        {
            Logger2.error( TAG, "code query failed", e );
            callback.execute( false, null, e.getMessage() );
            return;
        }
        finally
        {
            StreamUtils.closeQuietly( cursor );
        }
        // Called after finally has closed the cursor.
        callback.execute( true, codes, null );
    }
}
