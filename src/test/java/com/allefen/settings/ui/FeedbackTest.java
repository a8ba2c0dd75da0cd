package com.allefen.settings.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.allefen.CloudHost;
import com.allefen.R;
import com.allefen.common.CountryRegion;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.control.ControlManager;
import com.allefen.control.DeviceBase;
import com.allefen.insights.kinesis.InsightsEvent;
import com.allefen.insights.kinesis.KinesisTracker;
import com.allefen.main.BaseActivity;
import com.allefen.ui.ControlPadActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.allefen.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feedback form and the IR code problem report, sent from the settings screens to the stand-in support service and the analytics tracker. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest
{
    @Rule
    public final CloudHost host = new CloudHost();

    @Before
    public void start()
    {
        ConfigStore.set( AppKeys.SETUP_DONE, true );
        ConfigStore.set( AppKeys.COUNTRY, CountryRegion.US );
        ControlManager.start( RuntimeEnvironment.getApplication() );
        // Discards events from startup or earlier tests, so the later drain holds only this test's
        // events.
        KinesisTracker.getInstance().drain();
    }

    /** Opens the settings, on the screen that args names, if any. */
    static SettingsActivity open( Bundle args )
    {
        Intent intent = new Intent( RuntimeEnvironment.getApplication(), SettingsActivity.class );
        // The screen's arguments travel under the bundle extra; with null args the intent carries
        // no extra at all.
        if( args != null )
            intent.putExtra( "bundle", args );
        return Robolectric.buildActivity( SettingsActivity.class, intent ).setup().get();
    }

    private static void click( Activity activity, String text )
    {
        // Idling first lets pending layout and fragment work add the target view; idling
        // afterwards runs whatever the click posted.
        shadowOf( Looper.getMainLooper() ).idle();
        // If the text view itself has no click listener, its parent gets the click, for rows whose
        // label sits inside the clickable view.
        View view = find( activity.getWindow().getDecorView(), text );
        ( view.hasOnClickListeners() ? view : ( View ) view.getParent() ).performClick();
        shadowOf( Looper.getMainLooper() ).idle();
    }

    /** The shown text view with exactly this text, or null. */
    public static View find( View view, String text )
    {
        // An invisible view hides its whole subtree from the search, so only text on screen is
        // found.
        if( view.getVisibility() != View.VISIBLE )
            return null;
        // The whole text must match exactly and case matters; the first match in depth-first order
        // wins.
        if( view instanceof TextView && text.equals( ( ( TextView ) view ).getText().toString() ) )
            return view;
        if( view instanceof ViewGroup )
            for( int i = 0; i < ( ( ViewGroup ) view ).getChildCount(); i++ )
            {
                View found = find( ( ( ViewGroup ) view ).getChildAt( i ), text );
                if( found != null )
                    return found;
            }
        return null;
    }

    /** Opens settings from the main screen's menu, the form from the settings list, and fills it with the description given. */
    private static SettingsActivity fillForm( String description )
    {
        BaseActivity main = Robolectric.buildActivity( BaseActivity.class ).setup().get();
        // The menu click starts settings by intent, and that same intent then builds the settings
        // activity.
        shadowOf( main ).clickMenuItem( R.id.menu_settings );
        SettingsActivity activity = Robolectric.buildActivity( SettingsActivity.class, shadowOf( main ).getNextStartedActivity() ).setup().get();
        // After this click the form fields are filled; spinner selection 2 shows up in the ticket
        // as TV guide and the guide tag.
        click( activity, "Send feedback" );
        ( ( EditText ) activity.findViewById( R.id.msg_email ) ).setText( "ann@home.example" );
        ( ( EditText ) activity.findViewById( R.id.msg_subject ) ).setText( "Guide is late" );
        ( ( EditText ) activity.findViewById( R.id.msg_desc ) ).setText( description );
        ( ( Spinner ) activity.findViewById( R.id.spinner_issue_type ) ).setSelection( 2 );
        return activity;
    }

    @Test
    public void theFormBecomesASupportTicket()
    {
        SettingsActivity activity = fillForm( "Shows start ten minutes late" );
        shadowOf( activity ).clickMenuItem( R.id.menu_send );
        waitFor( () -> host.cloud.getTickets().size() == 1 );

        JsonObject ticket = host.cloud.getTickets().get( 0 ).getAsJsonObject();
        JsonObject fields = ticket.getAsJsonObject( "fields" );
        assertEquals( "ann@home.example", fields.get( "email" ).getAsString() );
        // The description starts with the subject, then the message, each followed by a newline.
        assertTrue( fields.get( "desc" ).getAsString().startsWith( "Guide is late\nShows start ten minutes late\n" ) );
        assertTrue( fields.get( "desc" ).getAsString().contains( "Issue Type: TV guide" ) );
        assertTrue( fields.get( "tags" ).getAsString().startsWith( "android handset feedback guide " ) );
        String prefsFile = activity.getPackageName() + "_preferences.xml";
        // The app's preferences file is attached under its file name and already holds the entered
        // email when the ticket is sent.
        assertTrue( ticket.getAsJsonObject( "attachments" ).get( prefsFile ).getAsString().contains( "ann@home.example" ) );
        // After sending, the flipper moves from child 0 to child 1.
        waitFor( () -> ( ( ViewFlipper ) activity.findViewById( R.id.flipper ) ).getDisplayedChild() == 1 );
    }

    @Test
    public void aFormWithoutDescriptionIsNotSent()
    {
        SettingsActivity activity = fillForm( "" );
        shadowOf( activity ).clickMenuItem( R.id.menu_send );
        // An empty description stops the send with this toast and leaves the flipper on child 0.
        assertEquals( "Please describe the problem", ShadowToast.getTextOfLatestToast() );
        assertEquals( 0, ( ( ViewFlipper ) activity.findViewById( R.id.flipper ) ).getDisplayedChild() );
        assertEquals( 0, host.cloud.getTickets().size() );
    }

    @Test
    public void anIrCodeProblemIsReportedForTheDevicesModel()
    {
        // The device is added to the control manager so the settings screen can find it by the
        // device id passed in args.
        DeviceBase tv = DeviceBase.createDevice( 0, 1, "Acme", false, "Acme", -1, null, null, null );
        ControlManager.instance.addDevice( tv );
        Bundle args = new Bundle();
        args.putString( "clazz", DeviceSettingsFragment.class.getName() );
        args.putString( "device_id", tv.getData().getDeviceId() );
        SettingsActivity activity = open( args );
        click( activity, "Report a problem with this remote" );
        ( ( EditText ) activity.findViewById( R.id.model_num ) ).setText( "X-100" );
        shadowOf( activity ).clickMenuItem( R.id.menu_send );

        InsightsEvent report = null;
        // Keeps the last drained event whose eventId equals Integer 652; equals means a value
        // boxed as another number type would not match.
        for( InsightsEvent event : KinesisTracker.getInstance().drain() )
            if( Integer.valueOf( 652 ).equals( event.getValues().get( "eventId" ) ) )
                report = event;
        // If no event 652 was sent, report stays null and this line fails with a
        // NullPointerException.
        assertEquals( "X-100", report.getValues().get( "model" ) );
        assertEquals( "IR Codeset Missing Button", report.getValues().get( "reason" ) );
        // After the report is sent, the next activity started is ControlPadActivity.
        assertEquals( ControlPadActivity.class.getName(), shadowOf( activity ).getNextStartedActivity().getComponent().getClassName() );
    }
}
