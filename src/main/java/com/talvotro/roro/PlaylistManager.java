/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action to loadPlaylist, the expand branch or savePlaylist. Each step records a PlaylistStatus
 * both in the status field and in shared preferences through setStatus, so the static readStatus
 * checks can be asked from any context without a service instance. A loaded or expanded playlist
 * is kept in the static currentPlaylist, which later expand and save requests read. Cancel intents
 * are handled on the main thread in onStartCommand, which sets volatile flags and cancels the
 * loader and expander that the worker checks.
 */
package com.talvotro.roro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

	/**
	 * These are the intent actions matched in onHandleIntent and onStartCommand, followed by the
	 * broadcast actions that receivers registered with LocalBroadcastManager listen for.
	 */
	public static final String ACTION_LOAD = "com.sampleapps.roro.Audioplayer_1606336333_3415d997fe.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.sampleapps.roro.Audioplayer_1606336333_3415d997fe.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.sampleapps.roro.Audioplayer_1606336333_3415d997fe.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.sampleapps.roro.Audioplayer_1606336333_3415d997fe.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.sampleapps.roro.Audioplayer_1606336333_3415d997fe.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sampleapps.roro.Audioplayer_1606336333_3415d997fe.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.sampleapps.roro.Audioplayer_1606336333_3415d997fe.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.sampleapps.roro.Audioplayer_1606336333_3415d997fe.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.sampleapps.roro.Audioplayer_1606336333_3415d997fe.PlaylistManager.broadcast.ERROR";
	/**
	 * These extra keys are carried by request intents and result broadcasts. The *_RES_ID extras
	 * hold resource ids of string arrays that the expand branch reads with getStringArray.
	 */
	public static final String EXTRA_FILENAME = "com.sampleapps.roro.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.sampleapps.roro.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.sampleapps.roro.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampleapps.roro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampleapps.roro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.sampleapps.roro.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.sampleapps.roro.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.sampleapps.roro.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampleapps.roro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * This shared preferences file holds the last status under STATUS_KEY. saveStatus writes it
	 * and readStatus reads it.
	 */
	private static final String PREFERENCES_NAME = "com.sampleapps.roro.Audioplayer_1606336333_3415d997fe.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Returns the prefix that every ACTION_ and BROADCAST_ constant above starts with.
	 */
	public static String getActionPrefix() {
		return "com.sampleapps.roro.Audioplayer_1606336333_3415d997fe.PlaylistManager.";
	}
	/**
	 * Static, so it outlives each service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist callers. It is written by the load and expand branches and read at the
	 * start of expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by a cancel intent on the main thread and read on the worker thread, hence volatile. It
	 * is never reset in this instance, so later load and expand requests handled by the same
	 * instance also report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status. broadcastError and the PLAYLIST_NOT_LOADED broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The loader and expander of the current request are kept in fields so that onStartCommand and
	 * onDestroy can cancel them from another thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcaster;
	
    /**
     * A constructor is required, and must call the super
     * Android.app.IntentService(String)
     * constructor with a name for the worker thread.
     */
    public PlaylistManager() {
        super("PlaylistManager");
    }
    
    /**
     * Creates an intent for loading a playlist in the background 
     * using the PlaylistManager service.
     * 
     * @param context Context.
     * @param filename Name of the playlist file.
     * @return Intent to load the playlist specified in filename in a background service.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	// The explicit component makes the intent reach this service. A max age of 0 makes
    	// loadPlaylist skip the staleness check; the one-day default in onHandleIntent applies
    	// only when the extra is absent.
    	Intent loadPlaylistIntent = new Intent(PlaylistManager.ACTION_LOAD, null, context, PlaylistManager.class);
		loadPlaylistIntent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
		loadPlaylistIntent.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadPlaylistIntent;
    }
    
    /**
     * Has the PlaylistManager service load a playlist from a file specified by filename,
     * and queues the loaded playlist with the AudioService.
     * 
     * @param filename The name of the file of the playlist to load.
     * @param maxAgeMilliseconds Show the playlist only if it's newer than the specified maximum age in milliseconds. Older playlists must be regenerated. If maxAgeMilliseconds <= 0, then ignore the age.
     * @return The loaded playlist, or null if it could not be loaded or is too old.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
    	Playlist playlist = null;
    	
    	// The loader is stored in the field before load runs so that a concurrent cancel can mark
    	// it cancelled.
    	loader = new Playlist.PlaylistLoader();
	
    	PlaylistStatus newStatus = null;
    	
    	if (loader != null)
    	{
	    	try {    		
	    		// The time is taken before load, so the age is measured from the start of the
	    		// request. For example, with maxAge 86,400,000 ms and a timestamp 90,000,000 ms
	    		// before now, the age exceeds the limit, the status becomes STALE and null is
	    		// returned. A timestamp in the future gives a negative age, which is also treated
	    		// as stale.
	    		long now = System.currentTimeMillis();
	    		loader.load(this, filename);
				
	    		// A cancelled or FAILED load skips this block and returns null without changing
	    		// the status, which leaves the value the caller set.
	    		if (!loader.isCancelled() && !(loader.state == Playlist.PlaylistLoader.LoadState.FAILED))
				{			
					long ageOfPlaylist = now - loader.timestamp;
					
					if (maxAgeMilliseconds > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
						
						return null;
					}
					// Only this path sets FRESH and queues the playlist with AudioService. That
					// happens before onHandleIntent checks for cancellation and broadcasts.
					playlist = new Playlist(loader, this);		
					setStatus(PlaylistStatus.FRESH);
					
					// Schedule the loaded playlist for playing
					AudioService.queuePlaylist(playlist);
				}
				// A successful return skips the final setStatus. That call is reached only after
				// one of the catch blocks.
				return playlist;
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, separate from other IO errors, so receivers
				// can tell the two apart through EXTRA_STATUS.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
    	}
    	else 
    	{
    		return playlist;
    	}
    	
    	setStatus(newStatus);   
		return playlist;		
    }

    /**
     * Reads the persisted status, so any context can query it without reaching the service. It
     * returns UNKNOWN when nothing has been stored. valueOf expects a name written by saveStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	
    	if (settings != null && settings.contains(STATUS_KEY))
    	{
    		status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));    		
    	}
    	
    	return status;    
    }
    
	/**
	 * Lets other components replace the playlist that later expand and save requests operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or an empty filename gives ERROR_SAVING and an error broadcast with the
	 * filename, which may be null. Otherwise SAVING is set and onDestroy leaves the loader alone
	 * during the save. An IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
    	
    	setStatus(PlaylistStatus.SAVING);
    	loader = new Playlist.PlaylistLoader(playlist);
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Every status change goes through here, so the field and the value that readStatus reads stay
	 * equal.
	 */
	private void setStatus(PlaylistStatus newStatus)
    {
    	status = newStatus;
    	saveStatus(STATUS_KEY, newStatus);
    }
    
    private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously on the worker thread, so the new status is stored before the
	 * broadcast that follows is sent.
	 */
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
				
		// The status name is read from the field, so each caller runs setStatus before calling
		// this method.
		intent.putExtra(PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			intent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns the current playlist, which is the last playlist that was loaded,
	 * expanded or set.
     * 
     * @return Current playlist, or null if there is none.
     */
    static Playlist getCurrentPlaylist() 
    {
		return currentPlaylist;
	}


	/**
     * Checks if the current playlist is expanding or not.
     * 
     * @param playlistHost context that hosts the playlist (i.e. an activity, service, etc.)
     * @return true if the playlist is expanding, otherwise false.
     */
    static boolean isExpanding(ContextWrapper playlistHost) {
    	PlaylistStatus status = readStatus(playlistHost);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
     * Checks if the current playlist is loading or expanding.
     * 
     * @param playlistHost context that hosts the playlist (i.e. an activity, service, etc.)
     * @return true if the playlist is loading or expanding, otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper playlistHost) {
		PlaylistStatus status = readStatus(playlistHost);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
     * Checks if the current playlist is saving or expanding.
     * 
     * @param playlistHost context that hosts the playlist (i.e. an activity, service, etc.)
     * @return true if the playlist is saving or expanding, otherwise false.
     */
	static boolean isSavingOrExpanding(ContextWrapper playlistHost) {
		PlaylistStatus status = readStatus(playlistHost);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// The broadcaster is created here, before any onHandleIntent call, because every result
		// path sends through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// While saving, the loader is not touched. Otherwise a pending or running load is marked
		// CANCELLED so that the worker reports cancellation.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.state == Playlist.PlaylistLoader.LoadState.PENDING || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		// A pending or running expansion is cancelled so that the expand branch discards its
		// result.
		if (expander != null && (expander.state == Playlist.PlaylistExpander.State.PENDING || expander.state == Playlist.PlaylistExpander.State.RUNNING))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	// This method is called automatically when the user makes a request
	// to start the service.
	@Override
	protected void onHandleIntent(Intent actionCommand) {
		if (actionCommand != null)
        {
            final String action = actionCommand.getAction();
            if (PlaylistManager.ACTION_LOAD.equals(action)) 
            {
            	// LOADING is set before the filename is checked, so isLoadingOrExpanding reports
            	// true from the start of the request.
            	setStatus(PlaylistStatus.LOADING);
            	String filename = actionCommand.getStringExtra(PlaylistManager.EXTRA_FILENAME);
				// When the extra is missing, the default is 1000 * 60 * 60 * 24 = 86,400,000 ms,
				// which is one day. createLoadIntent always passes 0.
				long maxAgeMilliseconds = actionCommand.getLongExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
		
            	Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
            	// Cancellation is checked after loading and takes precedence over the result. It
            	// may come from the service flag, the loader's own state, or an expander left from
            	// an earlier request in this instance. A playlist loaded before the cancel is not
            	// broadcast, although loadPlaylist may already have queued it.
            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) 
            	{
            		// Playlist loading cancelled
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	else
            	{
            		// Null here covers the stale, not found, failed and IO error cases. The
            		// not-loaded broadcast carries the status name so receivers can tell which one
            		// occurred.
            		if (loadedPlaylist != null)
            		{
            			Intent result = new Intent();
            	    	result.setAction(BROADCAST_PLAYLIST_LOADED);
            	    	result.addCategory(Intent.CATEGORY_DEFAULT);
            	    	currentPlaylist = loadedPlaylist;
        		
            		 	result.putExtra(EXTRA_FILENAME, filename);
            		 	result.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            			
            			broadcaster.sendBroadcast(result);
            		}
            		else 
            		{
            	    	Intent result = new Intent();
            	    	result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            	    	result.addCategory(Intent.CATEGORY_DEFAULT);
			    
            	    	result.putExtra(EXTRA_STATUS, status.name());
            	    	result.putExtra(EXTRA_FILENAME, filename);
            		    	
            	    	broadcaster.sendBroadcast(result);
            		}
            	}
            }
            else if (PlaylistManager.ACTION_EXPAND.equals(action)) 
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Expanding works on whatever currentPlaylist holds. With none set, the status
            	// becomes ERROR_EXPANDING and an error is broadcast with no filename or id.
            	Playlist playlistToExpand = currentPlaylist;
        		Playlist expandedPlaylist = null;
        		String playlistId = null;
            	if (playlistToExpand != null)
            	{
            		playlistId = playlistToExpand.id;
            		int filesResId   = actionCommand.getIntExtra(PlaylistManager.EXTRA_FILES_RES_ID, 0);
            		int titlesResId = actionCommand.getIntExtra(PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            		int descriptionsResId = actionCommand.getIntExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId = actionCommand.getIntExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            		String filename = actionCommand.getStringExtra(PlaylistManager.EXTRA_FILENAME);
            		boolean saveAfterExpandingOption = actionCommand.getBooleanExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
            		boolean save = false;
            		// Saving happens only when the option is set and the filename is not empty. A
            		// null filename passes this check, and savePlaylist then rejects it with
            		// ERROR_SAVING.
            		if (saveAfterExpandingOption && !"".equals(filename))
            		{
            			save = true;
            		}
			
            		// Do not bother expanding the playlist if we cancelled expanding.
            		if (cancelled)
            		{
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistToExpand.id);
            			return;
            		}
            		else if (playlistToExpand != null)
            		{
            			Resources resources = getResources();
            			if (resources != null)
            			{
            				// The expander is stored in the field before expand runs so that a
            				// cancel intent can reach it during the expansion. Title, description,
            				// category and language are copied from the current playlist.
            				expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.tracks);
            				String[] files = resources.getStringArray(filesResId);
            				String[] titles = resources.getStringArray(titlesResId);
            				String[] descriptions = resources.getStringArray(descriptionsResId);
            				String[] trackTypes = resources.getStringArray(trackTypesResId);

            	            expander.title = playlistToExpand.title;
            	            expander.description = playlistToExpand.description;
            	            expander.category = playlistToExpand.category;
            	            expander.language = playlistToExpand.language;
            	            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
            			}
            		}
            		
            		// Cancellation is checked after expanding, so the result of a cancelled
            		// expansion is dropped and not broadcast.
            		if (expander != null && expander.isCancelled())
            		{
            			// Playlist expanding cancelled
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            			return;
            		}		
            	
            		if (expandedPlaylist != null)
            		{
            	    	setStatus(PlaylistStatus.EXPANDED);
            	    	
            	    	// AudioService receives the playlist object from before the expansion, and
            	    	// currentPlaylist is replaced only after this call.
            	    	AudioService.onPlaylistExpanded(playlistToExpand);
			    		
            			Intent result = new Intent();
            	    	result.setAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            	    	result.addCategory(Intent.CATEGORY_DEFAULT);

            	    	currentPlaylist = expandedPlaylist;
        		
            		 	result.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            			
            			broadcaster.sendBroadcast(result);
            			// The save runs after the PLAYLIST_EXPANDED broadcast, so receivers see
            			// the expansion before the saved or error broadcast.
            			if (save)
            			{
            				savePlaylist(expandedPlaylist, filename);                			
            			}
            		}
            		else {
            	    	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	    	broadcastError(null, playlistId);
            		}
            	}
            	else
            	{
    		    	setStatus(PlaylistStatus.ERROR_EXPANDING);
    		    	broadcastError(null, null);  
            	}
            } 
            else if (PlaylistManager.ACTION_SAVE.equals(action)) 
            {
            	// savePlaylist sets SAVING again, or sets ERROR_SAVING when no current playlist
            	// exists or the filename is empty.
            	setStatus(PlaylistStatus.SAVING);
            	
            	Playlist playlistToSave = currentPlaylist;
            	String filename = actionCommand.getStringExtra(PlaylistManager.EXTRA_FILENAME);
            	
            	savePlaylist(playlistToSave, filename);            	 
            }
            else if (PlaylistManager.ACTION_CANCEL.equals(action))
            {
            	// Cancelling is handled in onStartCommand.
            }	
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
       
		// onStartCommand runs on the main thread before the intent is queued. A cancel therefore
		// takes effect while the worker is still busy with an earlier intent.
		if (intent != null)
        {
            final String action = intent.getAction();
            if (PlaylistManager.ACTION_CANCEL.equals(action))
            {
            	// Set cancelled status to all handlers
            	cancelled = true;
    	    	if (loader != null)
    	    	{
    	    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	    	}
    	    	if (expander != null)
    	    	{
    	    		expander.cancel();
    	    	}
    	    	// stopSelf() without a start id stops the service even with intents still queued.
    	    	// onDestroy then cancels a running loader or expander.
    	    	stopSelf();
            }
        }    	
    	
    	// The cancel intent is still queued through super and reaches onHandleIntent, which does
    	// nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
