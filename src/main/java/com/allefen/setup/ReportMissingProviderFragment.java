/*
 * Shows the place the provider search used and takes a provider name typed by the user. When the
 * name is not empty, it queues a support report with that name and place as a background task,
 * shows a sent notice and goes back at once, without waiting for the upload. The place comes from
 * the inherited bundle: the country code, a comma, then the region when the bundle has that key,
 * else the zip code.
 */
package com.allefen.setup;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.allefen.R;
import com.allefen.navigation.BaseFragment;
import com.allefen.util.Logger2;
import com.allefen.util.TaskRunner;
import com.allefen.util.support.FeedbackUploader;

import java.io.File;
import java.util.HashMap;

/**
 * Lets the user name a TV provider that setup did not list. The name goes to the support service
 * with the country and the region or zip searched; then the screen goes back to the list.
 */
public class ReportMissingProviderFragment extends BaseFragment
{
    /**
     * Names the background task and tags the log line written when an upload fails.
     */
    private static final String TAG = ReportMissingProviderFragment.class.getName();

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.report_missing_provider, container, false );
        // Example: countryIso "US" and zipcode "10001" with no region key give "US, 10001"; the
        // same text is shown on screen and sent in the report.
        final String location = bundle.getString( "countryIso", "" ) + ", " + ( bundle.containsKey( "region" ) ? bundle.getString( "region" ) : bundle.getString( "zipcode" ) );
        ( ( TextView ) view.findViewById( R.id.report_location ) ).setText( location );
        final EditText name = ( EditText ) view.findViewById( R.id.report_provider_name );
        view.findViewById( R.id.report_send ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Only a field with no characters is refused, with the hint as a toast; a name
                // made of spaces passes.
                if( TextUtils.isEmpty( name.getText() ) )
                {
                    Toast.makeText( getActivity(), R.string.report_provider_hint, Toast.LENGTH_LONG ).show();
                    return;
                }
                // The sent toast and going back follow at once, while the upload runs later and a
                // failure is only logged, so the user sees the sent notice either way.
                send( name.getText().toString(), location );
                Toast.makeText( getActivity(), R.string.report_provider_sent, Toast.LENGTH_LONG ).show();
                handleBack();
            }
        } );
        return view;
    }

    private void send( String provider, String location )
    {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put( "subject", "Missing provider -- " + location );
        params.put( "desc", "Provider: " + provider + "\nLocation: " + location );
        // The reply address is the stored user_email preference, or empty text when none is
        // stored.
        params.put( "email", PreferenceManager.getDefaultSharedPreferences( getActivity() ).getString( "user_email", "" ) );
        params.put( "tags", "android missing_provider" );
        TaskRunner.runInBackground( TAG, "report missing provider", new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The second argument is null and the file array is empty, so the report
                    // carries only the text fields built above.
                    FeedbackUploader.upload( params, null, new File[0] );
                }
                catch( Exception e )
                {
                    Logger2.error( TAG, "missing provider report not sent", e );
                }
            }
        } );
    }
}
