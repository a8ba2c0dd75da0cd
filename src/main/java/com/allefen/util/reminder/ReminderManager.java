/*
 * Keeps all reminders in a map that the constructor fills from storage. Every change rewrites the
 * whole map into preferences as one JSON list. fetchReminders can reload from storage before
 * handing out a copy. Public mutators and lookups are synchronized on the instance, and
 * ReminderManagerProvider hands out a single instance.
 */
package com.allefen.util.reminder;

import android.content.Context;
import android.content.SharedPreferences;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.content.model.ProgramAiring;
import com.allefen.content.model.ReminderContent;
import com.allefen.content.model.ReminderItem;
import com.allefen.content.model.ReminderKey;
import com.allefen.content.model.ReminderType;
import com.allefen.epg.model.client.ProgramDetails;
import com.allefen.epg.model.client.SportsTeam;
import com.allefen.insights.kinesis.InsightsEvent;
import com.allefen.util.TaskRunner;
import com.allefen.util.json.GsonProvider;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's reminders: per program (or team), the airings to be reminded of. They are kept on
 * the phone, in the app context's "reminders" preferences, as JSON.
 */
public class ReminderManager
{
    private static final String KEY = "reminders";
    /**
     * Insertion order is kept, so storage and fetch results list reminders in the order they were
     * first set.
     */
    private final Map<ReminderKey, List<ReminderItem>> reminders = new LinkedHashMap<ReminderKey, List<ReminderItem>>();

    public ReminderManager()
    {
        load();
    }

    /** Hands the reminders to the callback; reload reads them from storage first. */
    public synchronized void fetchReminders( boolean reload, TaskRunner.ResultCallback<Map<ReminderKey, List<ReminderItem>>> callback )
    {
        if( reload )
            load();
        // A shallow copy: adding or removing keys in it leaves the stored map alone, but its item
        // lists are the stored objects.
        callback.execute( true, new LinkedHashMap<ReminderKey, List<ReminderItem>>( reminders ), null );
    }

    public ReminderType getReminderType( ProgramAiring airing )
    {
        return getReminderType( airing, true );
    }

    /** REMINDED when the airing's program has a reminder for this airing; else, with teams, REMINDER_TEAM_ONLY when one of its teams has one. */
    public synchronized ReminderType getReminderType( ProgramAiring airing, boolean teams )
    {
        List<ReminderItem> items = reminders.get( new ReminderKey( programId( airing.getProgram() ) ) );
        // An airing without a schedule counts as reminded whenever its program has an entry. With
        // a schedule, the list must hold an item equal to it by ReminderItem.equals.
        if( items != null && ( airing.getSchedule() == null || items.contains( itemOf( airing ) ) ) )
            return ReminderType.REMINDED;
        // Teams are checked only when the program itself has no match, and the first team with an
        // entry decides.
        if( teams && airing.getProgram().getTeams() != null )
            for( SportsTeam team : airing.getProgram().getTeams() )
                if( reminders.containsKey( new ReminderKey( team.getTeamId() ) ) )
                    return ReminderType.REMINDER_TEAM_ONLY;
        return ReminderType.NO_REMINDER;
    }

    /** Removes the airing's reminder; the callback gets whether there was one. */
    public synchronized void removeReminder( ProgramAiring airing, ReminderType type, boolean noUndo, TaskRunner.ResultCallback callback )
    {
        ReminderKey key = new ReminderKey( programId( airing.getProgram() ) );
        List<ReminderItem> items = reminders.get( key );
        // Without a schedule the whole entry goes; with one, only the matching item goes, and the
        // entry goes once its list is empty. For example, with two airings set, removing one keeps
        // the key and removing the other drops it.
        boolean removed = items != null && ( airing.getSchedule() == null || items.remove( itemOf( airing ) ) );
        if( removed && ( airing.getSchedule() == null || items.isEmpty() ) )
            reminders.remove( key );
        // Saves even when nothing was removed.
        save();
        if( callback != null )
            callback.execute( removed, null, null );
    }

    public synchronized void removeReminderByKey( ReminderKey key, boolean fromUser )
    {
        // An absent key changes nothing, though the map is still saved.
        reminders.remove( key );
        save();
    }

    /** Adds a reminder for the airing and sends the event that tells of it. */
    public synchronized void setReminder( ProgramAiring airing, InsightsEvent event, int contextId, boolean fromUser, TaskRunner.ResultCallback<Void> callback )
    {
        ProgramDetails program = airing.getProgram();
        // The key carries the title, else the full title, and the first genre, else the program
        // type. If an equal key is already stored, get finds it and the stored key's fields are
        // kept.
        ReminderKey key = new ReminderKey( programId( program ), program.getTitle() != null ? program.getTitle() : program.getFullTitle(),
                program.getGenres() == null || program.getGenres().isEmpty() ? program.getProgramType() : program.getGenres().get( 0 ), false, program, airing.getChannelId() );
        List<ReminderItem> items = reminders.get( key );
        if( items == null )
            reminders.put( key, items = new ArrayList<ReminderItem>() );
        // An airing without a schedule only makes sure the entry exists. An item already listed is
        // not added again.
        if( airing.getSchedule() != null && !items.contains( itemOf( airing ) ) )
            items.add( itemOf( airing ) );
        save();
        // The event goes out after the save, and the callback always reports success.
        if( event != null )
            event.send();
        if( callback != null )
            callback.execute( true, null, null );
    }

    /** The program's own id, else its show's. */
    private static String programId( ProgramDetails program )
    {
        // A null or empty id falls back to the parent id, so an id of "" uses getParentId().
        return program.getId() == null || program.getId().length() == 0 ? program.getParentId() : program.getId();
    }

    private static ReminderItem itemOf( ProgramAiring airing )
    {
        // Needs a schedule, which callers check first. The item holds the program id, the start
        // time in milliseconds and the channel number.
        return new ReminderItem( programId( airing.getProgram() ), airing.getSchedule().getStartTime().getTime(), airing.getSchedule().getChannelNumber() );
    }

    private static SharedPreferences prefs()
    {
        // A private preferences file named "reminders", which holds one string under that same
        // name.
        return ConfigStore.get( AppKeys.CONTEXT ).getSharedPreferences( KEY, Context.MODE_PRIVATE );
    }

    private void load()
    {
        // Clearing first makes a reload replace the map instead of merging into it. "[]" gives an
        // empty list before anything was saved.
        reminders.clear();
        List<ReminderContent> saved = GsonProvider.getGson().fromJson( prefs().getString( KEY, "[]" ), new TypeToken<List<ReminderContent>>()
        {
        }.getType() );
        for( ReminderContent content : saved )
            reminders.put( content.getReminderKey(), content.getReminderItemList() );
    }

    private void save()
    {
        List<ReminderContent> all = new ArrayList<ReminderContent>();
        for( Map.Entry<ReminderKey, List<ReminderItem>> e : reminders.entrySet() )
            all.add( new ReminderContent( e.getKey(), e.getValue() ) );
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefs().edit().putString( KEY, GsonProvider.getGson().toJson( all ) ).apply();
    }
}
