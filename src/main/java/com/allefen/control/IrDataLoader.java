/*
 * Wraps the asynchronous IrDatabaseManager lookups. Each callback reshapes the database answer
 * before it reaches the caller's callback: codes by function name, codesets filtered and ranked,
 * or brand objects. On failure the caller gets success false and a null result, along with the
 * database's message.
 */
package com.allefen.control;

import com.allefen.common.CountryRegion;
import com.allefen.ir.model.Brand;
import com.allefen.ir.model.IrCodeset;
import com.allefen.live.IrDatabaseManager;
import com.allefen.util.TaskRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Looks up brands and IR codes in the preloaded IR database (IrDatabaseManager); the database
 * knows brands by id only, so a brand's name is its id.
 */
public final class IrDataLoader
{
    private IrDataLoader()
    {
    }

    /** Every code of the codeset, by function name. */
    public static void getAllIrCodesByCodesetId( int codesetId, final TaskRunner.ResultCallback<Map<String, IrCodeset>> callback )
    {
        IrDatabaseManager.getInstance().getUesIdsForCodeset( codesetId, new TaskRunner.ResultCallback<List<IrCodeset>>()
        {
            @Override
            public void execute( boolean success, List<IrCodeset> codes, String msg )
            {
                // A LinkedHashMap, so the codes keep the database's order. When two codes share a
                // function name, the later one wins.
                Map<String, IrCodeset> byName = new LinkedHashMap<String, IrCodeset>();
                // The loop condition checks success first, so the code list is never read after a
                // failed lookup.
                for( int i = 0; success && i < codes.size(); i++ )
                    byName.put( codes.get( i ).getFunctionName(), codes.get( i ) );
                callback.execute( success, success ? byName : null, msg );
            }
        } );
    }

    /**
     * The brand's codesets for the device type that have every one of the functions, as their code
     * of the first function, best ranked first.
     */
    public static void getAllPossibleIrByFuncNamesSorted( final String[] functions, int deviceType, int brandId,
            final TaskRunner.ResultCallback<List<IrCodeset>> callback )
    {
        IrDatabaseManager.getInstance().getCodesetsByBrand( deviceType, brandId, new TaskRunner.ResultCallback<List<IrCodeset>>()
        {
            @Override
            public void execute( boolean success, List<IrCodeset> codes, String msg )
            {
                if( !success )
                {
                    callback.execute( false, null, msg );
                    return;
                }
                // Collects, for each codeset id, every function name that has a code in that set.
                Map<String, Set<String>> functionsBySet = new LinkedHashMap<String, Set<String>>();
                List<IrCodeset> firsts = new ArrayList<IrCodeset>();
                for( IrCodeset code : codes )
                {
                    if( !functionsBySet.containsKey( code.getId() ) )
                        functionsBySet.put( code.getId(), new HashSet<String>() );
                    functionsBySet.get( code.getId() ).add( code.getFunctionName() );
                    // functions must not be empty, because only the first function picks the
                    // candidates.
                    if( code.getFunctionName().equals( functions[0] ) )
                        firsts.add( code );
                }
                List<IrCodeset> result = new ArrayList<IrCodeset>();
                // Keeps a candidate only when its codeset covers all the functions. Example: with
                // {"Power", "Mute"}, a set with Power, Mute and Volume keeps its Power code, while
                // a set with only Power is dropped.
                for( IrCodeset code : firsts )
                    if( functionsBySet.get( code.getId() ).containsAll( Arrays.asList( functions ) ) )
                        result.add( code );
                Collections.sort( result, new Comparator<IrCodeset>()
                {
                    @Override
                    public int compare( IrCodeset a, IrCodeset b )
                    {
                        // Sorts in ascending rank, so lower ranks come first.
                        return a.getRank() - b.getRank();
                    }
                } );
                callback.execute( true, result, null );
            }
        } );
    }

    /** The brands that have codes for the device type; the database holds the same codes for every country. */
    public static void getBrandsByDeviceType( int deviceType, CountryRegion country, final TaskRunner.ResultCallback<List<Brand>> callback )
    {
        IrDatabaseManager.getInstance().getPreloadedBrandIds( deviceType, new TaskRunner.ResultCallback<Set<Integer>>()
        {
            @Override
            public void execute( boolean success, Set<Integer> ids, String msg )
            {
                List<Brand> brands = new ArrayList<Brand>();
                // On failure the loop walks an empty set, so the ids are never read.
                for( Integer id : success ? ids : Collections.<Integer>emptySet() )
                    brands.add( new Brand( id, String.valueOf( id ) ) );
                callback.execute( success, success ? brands : null, msg );
            }
        } );
    }
}
