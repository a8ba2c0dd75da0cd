/*
 * Reads the media renderers that an earlier discovery saved as JSON in the default shared
 * preferences. Also pulls the volume number out of a SOAP GetVolume reply.
 */
package com.allefen.control;

import android.content.Context;
import android.preference.PreferenceManager;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.control.discovery.MediaRendererInfo;
import com.allefen.util.json.GsonProvider;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Helpers for the media renderers that UPnP discovery finds. */
public final class ControlUtil
{
    /**
     * Matches whole digits only, with spaces allowed around them.
     */
    private static final Pattern VOLUME = Pattern.compile( "<CurrentVolume>\\s*(\\d+)\\s*</CurrentVolume>" );

    private ControlUtil()
    {
    }

    /** The renderers saved by the last discovery, or an empty list. */
    public static List<MediaRendererInfo> getSavedMediaRenderers()
    {
        Context context = ConfigStore.get( AppKeys.CONTEXT );
        String json = PreferenceManager.getDefaultSharedPreferences( context ).getString( "pref_media_renderer_device_info", null );
        List<MediaRendererInfo> saved = json == null ? null
                : GsonProvider.getGson().<List<MediaRendererInfo>>fromJson( json, new TypeToken<List<MediaRendererInfo>>() {}.getType() );
        return saved == null ? new ArrayList<MediaRendererInfo>() : saved;
    }

    /** The CurrentVolume of a GetVolume answer, or -1 when it has none. */
    public static int parseVolume( String soapXml )
    {
        Matcher matcher = VOLUME.matcher( soapXml );
        // Only the first match counts. Example: "<CurrentVolume> 42 </CurrentVolume>" gives 42. A
        // digit run too long for an int makes parseInt throw.
        return matcher.find() ? Integer.parseInt( matcher.group( 1 ) ) : -1;
    }
}
