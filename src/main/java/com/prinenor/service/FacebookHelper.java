/*
 * Connects the native game engine to the Facebook Android SDK for login and logout, profile,
 * friends, scores, wall posts, invites, gifts, Open Graph stories and profile pictures, and
 * reports most outcomes back through static BulkyEngineJNI calls. One shared instance from
 * getInstance holds the host Activity and a UiLifecycleHelper. onCreate must run first, and the
 * host must forward its lifecycle calls and onActivityResult so that login and share dialogs can
 * complete. When a permission is missing, the public methods record a pending operation in
 * fbRequestType, and sometimes its arguments, before asking for the permission. fbCallback replays
 * that operation once the session reopens with the grant. Most Graph requests are executed through
 * runOnUiThread, while picture downloads run on their own worker thread.
 */
package com.prinenor.service;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.prinenor.engine.BulkyEngineJNI;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state lives in instance fields of the single object from getInstance, and the SDK
 * callbacks below read and write these fields.
 */
public class FacebookHelper
{
	// instance
	protected static FacebookHelper m_instance;
	// activity reference
	protected Activity m_activity;
	// UI Global lifecycle helper
	protected UiLifecycleHelper fbUiLifecycleHelper;
	// read and publish permissions
	protected List<String> fbReadPermissions;
	/**
	 * Publish permissions gathered since the last fbLogin, which resets the list to empty;
	 * checkForPermissions adds to it, so fbLogin must have run before any publish check.
	 */
	protected List<String> fbPublishPermissions;
	/**
	 * Arguments saved by publishWallMessage (name, caption, description, link, picture) so that
	 * fbCallback can rebuild the wall post after a permission grant; postStory also writes its own
	 * keys here.
	 */
	protected Bundle fbPendingBundle;
	// pending request state
	protected int fbPendingScore = -1;
	/**
	 * Tag of the single pending operation: "LOGIN_LOGOUT", "USER_FRIENDS", "PUBLISH",
	 * "POST_SCORE", or "" for none. Setting a new tag replaces the old one, and fbCallback clears
	 * it before it acts.
	 */
	protected String fbRequestType = "";
	
	/**
	 * Instances are created only through getInstance.
	 */
	protected FacebookHelper()
	{
	}
	
	/**
	 * Fetches the signed-in user's profile when the session is open and does nothing otherwise;
	 * fbCallback calls it after a login completes.
	 */
	private void makeMeRequest()
	{
	    Session session = Session.getActiveSession();
	    if (session != null && session.isOpened())
	    {
	        Request request = Request.newMeRequest(session,
	          new Request.GraphUserCallback() {
	            @Override
	            public void onCompleted(GraphUser user, Response response) {
	              // A null user means the request failed, and the raw response text is passed to
	              // the engine as the error.
	              if (user != null)
	              {
            	    String userName = user.getName();
            	    String userFirstName = user.getFirstName();
            	    String userLastName = user.getLastName();
            		BulkyEngineJNI.fbLoginSuccessful(userName, userFirstName, userLastName);            	  
	              }
	              else
	            	  BulkyEngineJNI.fbLoginError(response.getRawResponse());
	            }
	          });
        // Pins the Graph API version that this request targets.
        request.setVersion("v2.2");
        request.executeAsync();
	    }
	}
	
	/**
	 * Reads the friend list from /me/friends and sends it to the engine as one flat array; it does
	 * nothing when the session is not open.
	 */
	private void makeFriendRequest()
	{
	    Session session = Session.getActiveSession();
	    if (session != null && session.isOpened())
	    {
	        // The request is built on the calling thread, while its parameters, version and
	        // execution are applied inside the UI-thread runnable below, so it is declared final
	        // for that runnable.
	        final Request getFriendsRequest = new Request(session, "/me/friends", null, HttpMethod.GET,
		        new Request.Callback() {
		            public void onCompleted(Response response) 
		            {
		                FacebookRequestError error = response.getError();
		                if(error == null)
		                {
		                    Log.d("BulkyLog","Friends list get successfully from Facebook");
		                    Log.d("BulkyLog","Request : "+response.getRequest().toString() );
		                    Log.d("BulkyLog","Response : "+response.getRawResponse() );
		                    
		                    for(String perm : Session.getActiveSession().getPermissions())
		                    	Log.d("BulkyLog","Permissions : "+perm );

		                    for(String perm : Session.getActiveSession().getPermissions())
		                    	Log.d("BulkyLog","Permissions Denied : "+perm );
		                    
		                    try
		                    {
			                    // The list alternates id then name: friends (id "1", name "A") and
			                    // (id "2", name "B") give ["1","A","2","B"], twice the friend
			                    // count. The friends score list below uses a different order.
			                    ArrayList<String> friendsList = new ArrayList<String>();

			                    // Any exception thrown while turning the response into users, such
			                    // as a missing graph object, ends in the catch block and produces
			                    // the fixed parse error message.
			                    GraphMultiResult friendsResult=response.getGraphObjectAs(GraphMultiResult.class);
			                    List<GraphUser> users=friendsResult.getData().castToListOf(GraphUser.class);
			                    
			                    Log.d("BulkyLog","Users size : "+Integer.toString(users.size()));
			                
				        	    for(int i=0; i<users.size(); i++)
			                    {
			                    	// add user id
				        	    	friendsList.add(users.get(i).getId());
			                    	// add user name
				        	    	friendsList.add(users.get(i).getName());
			                    }			                
			                BulkyEngineJNI.fbRetrieveFriendsListSuccessfull(friendsList.toArray());
	           	         
		                    }
		                    catch(Exception e)
		                    {
		                    	e.printStackTrace();
		                    	BulkyEngineJNI.fbRetrieveFriendsListError("Exception raised while parsing Facebook friends list.");
		                    }
		                }
		                else
		                {
		            	    BulkyEngineJNI.fbRetrieveFriendsListError(error.getErrorMessage());
		                }
		            }
		        });
	        m_activity.runOnUiThread(new Runnable()
			{
	            public void run() 
	            {
	                Bundle params = new Bundle();
	                // Limits the fields to id and name, the only two values read in the callback.
	                params.putString("fields", "id, name");
	                getFriendsRequest.setParameters(params);
	                getFriendsRequest.setVersion("v2.2");
	                getFriendsRequest.executeAsync();
	            }
			});
	    }
	}
	
	/**
	 * Uses the native share dialog when the installed app can present it, and otherwise falls back
	 * to the web feed dialog. The native dialog's result comes back through onActivityResult,
	 * while the feed dialog reports through its own listener.
	 */
	private void makeWallRequest(String name,String description,String picture,String link,String caption)
	{
		if (FacebookDialog.canPresentShareDialog(m_activity.getApplicationContext(), 
				FacebookDialog.ShareDialogFeature.SHARE_DIALOG))
		{
			FacebookDialog.ShareDialogBuilder shareDialog = new FacebookDialog.ShareDialogBuilder(m_activity);
			shareDialog.setLink(link);
			shareDialog.setName(name);
			shareDialog.setCaption(caption);
			shareDialog.setDescription(description);
			shareDialog.setPicture(picture);
		    FacebookDialog dialog = shareDialog.build();
		    // Registers the pending call with the lifecycle helper so that onActivityResult can
		    // match the returned result to this dialog and run the FacebookDialog.Callback there.
		    fbUiLifecycleHelper.trackPendingDialogCall(dialog.present());
		}
		else
		{
			publishFeedDialog(name,description,picture,link,caption);
		}
	}
	
	/**
	 * Posts the score to me/scores and reports success or the SDK error message; it does nothing
	 * when the session is not open.
	 */
	private void makePostScoreRequest(int score)
	{
	    Session session = Session.getActiveSession();
	    if (session != null && session.isOpened())
	    {
	    	Bundle fbParams = new Bundle();
	    	// The score is sent as its decimal text, for example 1200 becomes "1200".
	    	fbParams.putString("score", ""+score);
	        final Request postScoreRequest = new Request(Session.getActiveSession(), "me/scores", fbParams, HttpMethod.POST, 
	        		new Request.Callback()
	        		{
					@Override
					public void onCompleted(Response response)
					{
						FacebookRequestError error = response.getError();
						if(error != null)
						{
		                    Log.e("BulkyLog","Posting Score to Facebook failed: "+error.getErrorMessage() );
		            	    BulkyEngineJNI.fbPostScoreError(error.getErrorMessage());
		                }
		                else
		                {
		                    Log.d("BulkyLog","Score posted successfully to Facebook");
		                    BulkyEngineJNI.fbPostScoreSuccessful();
		                }
		            }
		        });
	        m_activity.runOnUiThread(new Runnable()
			{
	            public void run() 
	            {
	                postScoreRequest.executeAsync();
	            }
			});
	    }
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static FacebookHelper getInstance() 
	{
		if(m_instance==null)
		{
			m_instance = new FacebookHelper();
			return m_instance;
		}
		else
		{
			return m_instance;
		}
	}

	/**
	 * Must be the first call, because every other method uses m_activity. It sets LOGIN_LOGOUT so
	 * that the first opened-session state change fetches the user profile.
	 */
	public void onCreate(Activity p_activity)
	{
		m_activity = p_activity;
		
		try
		{
		    // Logs a Base64 SHA-1 hash of each signing certificate, the key hash format that
		    // Facebook app settings use. Both caught exceptions are ignored because nothing below
		    // depends on the hash.
		    PackageInfo info = p_activity.getPackageManager().getPackageInfo(p_activity.getPackageName(), PackageManager.GET_SIGNATURES);
		    Log.d("BulkyLog","PackageName: "+p_activity.getPackageName() );
		    for (Signature signature : info.signatures)
		    {
		        MessageDigest md = MessageDigest.getInstance("SHA");
		        md.update(signature.toByteArray());
		        Log.d("BulkyLog","KeyHash: "+Base64.encodeToString(md.digest(), Base64.DEFAULT ));
		    }
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
		} 
		catch (NoSuchAlgorithmException e) 
		{
		}
		
		fbRequestType="LOGIN_LOGOUT";
		// The helper passes session state changes to fbCallback; the forwarding methods below keep
		// it in step with the Activity.
		fbUiLifecycleHelper = new UiLifecycleHelper(m_activity, fbCallback);
	}

	/**
	 * This method and the forwarding methods after it do nothing before onCreate, because the
	 * helper is null until then.
	 */
	public void onResume()
	{
		if(fbUiLifecycleHelper != null)
		{
			fbUiLifecycleHelper.onResume();
		}		
	}

	public void onPause()
	{
		if(fbUiLifecycleHelper != null)
		{
			fbUiLifecycleHelper.onPause();
		}	
	}

	public void onSaveInstanceState(Bundle outState)
	{
		if(fbUiLifecycleHelper != null)
		{
			fbUiLifecycleHelper.onSaveInstanceState(outState);
		}	
	}

	public void onDestroy()
	{
		if(fbUiLifecycleHelper != null)
		{
			fbUiLifecycleHelper.onDestroy();
		}	
	}
	
	/**
	 * Dispatches on fbRequestType whenever the session state changes. With an open session it
	 * replays the pending operation, and an empty or unknown tag does nothing. With a session that
	 * is not open, only LOGIN_LOGOUT is handled: a failed login or a plain close is reported, and
	 * other states leave the tag pending for a later call.
	 */
	protected Session.StatusCallback fbCallback = new Session.StatusCallback()
	{
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
            if (session.isOpened())
            {
        		Log.d("BulkyLog","Change session state : "+state.toString());

            	if(fbRequestType.equals("LOGIN_LOGOUT"))
            	{
            		// Clearing the tag before the action matters, because the action can set a new
            		// tag. Clearing it afterwards would erase that new tag.
            		fbRequestType="";
            		makeMeRequest();
            	}
            	else if(fbRequestType.equals("USER_FRIENDS"))
            	{
            		fbRequestType="";
            		// Calls retrieveFriendsList, which checks permissions again, rather than
            		// makeFriendRequest. If user_friends is still missing, a new request is made
            		// and USER_FRIENDS is recorded again.
            		retrieveFriendsList();
            	}
            	else if(fbRequestType.equals("PUBLISH"))
            	{
            		fbRequestType="";
            		// Rebuilds the wall post from the arguments publishWallMessage saved, and goes
            		// straight to the dialog without another permission check.
            		makeWallRequest(fbPendingBundle.getString("name"), fbPendingBundle.getString("description"), fbPendingBundle.getString("picture"), fbPendingBundle.getString("link"), fbPendingBundle.getString("caption"));
            	}
            	else if(fbRequestType.equals("POST_SCORE"))
            	{
            		fbRequestType="";
            		// Uses the score that postScore saved before asking for publish permission.
            		makePostScoreRequest(fbPendingScore);
            	}
            }
            else
            {
            	if(fbRequestType.equals("LOGIN_LOGOUT"))
            	{
            		switch (state)
					{
						case CLOSED_LOGIN_FAILED:
							BulkyEngineJNI.fbLoginError("Session is closed");
							fbRequestType="";
							break;

						case CLOSED:
							// CLOSED follows closeAndClearTokenInformation in fbLogout, which set
							// LOGIN_LOGOUT beforehand.
							BulkyEngineJNI.fbLogoutSuccessful();
							fbRequestType="";
							break;

						default:
							break;
					}
            	}
            }
        }
	};

	/**
	 * The host Activity must forward its results here so the helper can finish login flows and
	 * pending share dialog calls; share dialog outcomes are reported as wall message results.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(fbUiLifecycleHelper != null)
		{
			fbUiLifecycleHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback()
			{
			    @Override
			    public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data)
			    {
        			BulkyEngineJNI.fbPublishWallMessageError(error.toString());
			    }

			    @Override
			    public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data)
			    {
        			BulkyEngineJNI.fbPublishWallMessageSuccessfull(true);
			    }
			});
		}
	}

	/**
	 * Returns true when every element of subset is in superset, so an empty subset gives true. For
	 * example, ["user_friends"] against ["public_profile","email"] gives false.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset)
	{
	    for (String string : subset) 
	    {
	        if (!superset.contains(string)) 
	        {
	            return false;
	        }
	    }
	    return true;
	}
	
	/**
	 * Starts a login with public_profile, email and user_friends. Its outcome reaches fbCallback,
	 * which fetches the profile on success or reports the failure while LOGIN_LOGOUT is pending.
	 */
	public void fbLogin() 
	{
		fbRequestType="LOGIN_LOGOUT";
		// Resets both permission lists so that each login starts from the base read set and no
		// publish permissions; checkForPermissions grows them later.
		fbReadPermissions = new ArrayList<String>();
		fbReadPermissions.add("public_profile");
		fbReadPermissions.add("email");
		fbReadPermissions.add("user_friends");
		fbPublishPermissions = new ArrayList<String>();
		m_activity.runOnUiThread(new Runnable()
		{
            public void run() 
            {
			// Opens at once only from a kept token; else a new session asks for the read permissions.
			Session session = Session.openActiveSession(m_activity, false, fbCallback);
			if (session == null)
				Session.setActiveSession(session = new Session(m_activity));
		    // A session already opened from a kept token skips this branch. Otherwise the login UI
		    // opens, and its result reaches fbCallback once the host forwards onActivityResult.
		    if (!session.isOpened())
		    {
	    		Log.d("BulkyLog","Set new permisssions");
		        Session.OpenRequest request = new Session.OpenRequest(m_activity).setPermissions(fbReadPermissions).setCallback(fbCallback);
		        session.openForRead(request);
		        Log.d("BulkyLog","OpenRead");
            }
            }
		});
	}

	/**
	 * Setting LOGIN_LOGOUT first lets the CLOSED state in fbCallback report the logout. Clearing
	 * the token also makes the next fbLogin show the login UI. With no active session, nothing is
	 * reported.
	 */
	public void fbLogout()
	{
		fbRequestType="LOGIN_LOGOUT";
		m_activity.runOnUiThread(new Runnable()
		{
            public void run() 
            {
		        Session fbSession = Session.getActiveSession();
		        if(fbSession!=null)
				{
		        	fbSession.closeAndClearTokenInformation();
				}
            }
		});
	}
	
	/**
	 * Returns true only when the session is open and every permission in requiredPermissions is
	 * already granted. When some are missing, it merges them into the accumulated read or
	 * publish list, asks for the whole list and returns false. The caller then records a pending
	 * type, which fbCallback resumes once the session reopens. type must be exactly "Publish" or
	 * "Read"; any other value returns false without asking.
	 */
	protected boolean checkForPermissions(List<String> requiredPermissions, String type)
	{
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened())
        {
    		Log.d("BulkyLog","----- ASK FOR CHANGE PERMISSIONS -----");
            List<String> permissions = session.getPermissions();
            for(String perm : permissions)
            {
        		Log.d("BulkyLog","Permission : "+perm);
            }
            // A missing permission in the active session triggers a request; when all are present,
            // the method falls through and returns true.
            if (! isSubsetOf(requiredPermissions, permissions))
            {
                // Each merge loop skips entries already listed, so asking twice for
                // "publish_actions" leaves a single entry.
                if (type.equals("Publish"))
                {
                	for(String newPerm : requiredPermissions)
                		if(!fbPublishPermissions.contains(newPerm))
                			fbPublishPermissions.add(newPerm);
                	
                    // The request carries the whole accumulated publish list and sets the default
                    // audience of published content to friends.
                    Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(m_activity, fbPublishPermissions).setDefaultAudience(SessionDefaultAudience.FRIENDS);
                    session.requestNewPublishPermissions(newPermissionsRequest);
                    return false;
                }
                else if(type.equals("Read"))
                {
                	for(String newPerm : requiredPermissions)
                		if(!fbReadPermissions.contains(newPerm))
                			fbReadPermissions.add(newPerm);

                	Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(m_activity, fbReadPermissions).setDefaultAudience(SessionDefaultAudience.FRIENDS);
                	session.requestNewReadPermissions(newPermissionsRequest);
                	
                    return false;
                }
                return false;
            }
            // If we have permissions then we can just perform
            // the action.
            return true;
        }
        
        return false;
    }   
	
	/**
	 * Web fallback for the wall post, sending the same five fields as the share dialog. A null
	 * error counts as success, and an error whose message is null reports nothing to the engine.
	 */
	private void publishFeedDialog(String name,String description,String picture,String link,String caption)
	{
	    Bundle params = new Bundle();
	    params.putString("name", name);
	    params.putString("caption", caption);
	    params.putString("description", description);
	    params.putString("link", link);
	    params.putString("picture", picture);
	    
	    WebDialog.FeedDialogBuilder feedDialogBuilder = new WebDialog.FeedDialogBuilder(m_activity, Session.getActiveSession(), params);
		feedDialogBuilder.setOnCompleteListener(new WebDialog.OnCompleteListener()
		{
	
			@Override
			public void onComplete(Bundle values, FacebookException error)
			{
				if (error == null)
				{
					BulkyEngineJNI.fbPublishWallMessageSuccessfull(true);
				} 
				else if (error.getMessage() != null)
				{
					BulkyEngineJNI.fbPublishWallMessageError(error.getMessage());
				}
			}
		});
	    WebDialog feedDialog = feedDialogBuilder.build();
	    feedDialog.show();
	}    
	
	/**
	 * Does nothing when the session is not open, and the engine then gets no callback. The
	 * arguments are saved before the permission check so that fbCallback can replay the post after
	 * an asynchronous grant.
	 */
	public void publishWallMessage(String name,String description,String picture,String link,String caption)
	{
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened())
        {
    	    fbPendingBundle = new Bundle();
    	    fbPendingBundle.putString("name", name);
    	    fbPendingBundle.putString("caption", caption);
    	    fbPendingBundle.putString("description", description);
    	    fbPendingBundle.putString("link", link);
    	    fbPendingBundle.putString("picture", picture);
    	    
        	// A false result means a permission request is in flight, so only the pending tag is
        	// recorded here.
        	if (!checkForPermissions(Arrays.asList("publish_actions"), "Publish"))
            {
        		fbRequestType = "PUBLISH";
            }
            else
            {
				makeWallRequest(name,description,picture,link,caption);
            }
        }
	}
	
	/**
	 * Sends the friend list when user_friends is already granted; otherwise it records
	 * USER_FRIENDS and lets fbCallback call this method again after the grant.
	 */
	public void retrieveFriendsList()
	{
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened())
        {
        	if (!checkForPermissions(Arrays.asList("user_friends"), "Read"))
            {
        		fbRequestType = "USER_FRIENDS";
            }
            else
            {
		    	makeFriendRequest();
            }
        }
	}
	
	/**
	 * Shows a requests dialog with the message and no preset recipient, using the active session
	 * without checking that it is open.
	 */
	public void sendFriendInvite(String message)
	{
		m_activity.runOnUiThread(new Runnable()
		{
			
            public void run() 
            {
		        Session session = Session.getActiveSession();
		        Bundle params = new Bundle();
		        params.putString("message", message);
		
		        WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(m_activity, session, params))
		            .setOnCompleteListener(new WebDialog.OnCompleteListener() {
		
		                @Override
		                public void onComplete(Bundle values, FacebookException error)
		                {
		                    // A null error counts as success, and an error without a message
		                    // reports nothing.
		                    if (error == null) 
		                    {
		                    	BulkyEngineJNI.fbFriendInviteSuccessfull(true);
		                    } 
		                    else if (error.getMessage() != null)
		                    {
		    					BulkyEngineJNI.fbFriendInviteError(error.getMessage());
		                    }
		                }
		
		            })
		            .build();
		        
		        requestsDialog.show();
            }
		});
	}
	
	public boolean isFbConnected()
	{
        Session session = Session.getActiveSession();
        return (session != null && session.isOpened());
	}
	
	/**
	 * Downloads synchronously, so it must run off the UI thread, as loadProfilePicture does. The
	 * picture is written to files/save/Facebook/<id>_new, replacing any earlier file. Success is
	 * reported with the id; any exception is only logged, and the method returns false without
	 * telling the engine.
	 */
	public boolean loadUrlPicture(String url, String fbUserId)
	{
		Log.d("BulkyLog","Load picture for id : "+fbUserId+" at "+url);
		try
		{
            URL picture_URL = new URL(url);
            
            File localDir = new File(m_activity.getFilesDir(),"save/Facebook");
            // The result of mkdirs is not checked; if the directory cannot be made, the
            // FileOutputStream below throws and the catch block handles it.
            localDir.mkdirs();
            
            File localFile = new File(localDir,fbUserId+"_new");
            
            Log.d("BulkyLog","Generate file : "+localFile.getPath());
            
        	/* Open a connection to that URL. */
            InputStream pictureInputStream = picture_URL.openStream();
                        
            BufferedInputStream bis = new BufferedInputStream(pictureInputStream);
            // The whole picture is held in this growing buffer, starting at 128 bytes, before
            // anything is written, so a read that fails partway leaves no new file.
            ByteArrayBuffer buffer = new ByteArrayBuffer(128);

            int current = 0;
            
            // Reads one byte at a time; the BufferedInputStream keeps each read from going to the
            // network.
            while((current = bis.read()) != -1)
            {
            	buffer.append((byte) current);
            }
            
            pictureInputStream.close();

            FileOutputStream fos = new FileOutputStream(localFile);
            fos.write(buffer.toByteArray());
            fos.close();            

			BulkyEngineJNI.fbProfilePictureLoadSuccessfull(fbUserId);            
            
			return true;
		}
		catch(Exception e)
		{
			Log.e("BulkyLog","Can't load from url, error message : "+e.getMessage()+"--"+e.getLocalizedMessage());
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Downloads each id's picture one after another on a new thread, checking the session there
	 * first. The engine callbacks therefore arrive on that worker thread. For example, ids
	 * ["10","20"] give two downloads and up to two success calls.
	 */
	public void loadProfilePicture(final String fbUserIds[])
	{
		new Thread()
		{
			public void run()
			{
		        Session session = Session.getActiveSession();
		        if(session==null || !session.isOpened())
		        {
		        	return;
		        }
		        
				for(String id : fbUserIds)
				{
					// Requests a fixed 50 by 50 picture for each id.
					loadUrlPicture("https://graph.facebook.com/"+id+"/picture?width=50&height=50",id);
				}
			}					
		}.start();
	}
	
	/**
	 * Mirrors publishWallMessage: it posts at once when publish_actions is granted, and otherwise
	 * saves the score and the POST_SCORE tag for fbCallback.
	 */
	public void postScore(int score)
	{
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened())
        {
        	if (!checkForPermissions(Arrays.asList("publish_actions"), "Publish"))
            {
        		fbPendingScore = score;
        		fbRequestType = "POST_SCORE";
            }
            else
            {
    	    	makePostScoreRequest(score);
            }
        }
	}
	
	/**
	 * Reads the score from the first entry of the data array in me/scores. An empty array, a
	 * missing field or non-numeric text all end in the catch block and are reported as a
	 * successful score of 0.
	 */
	public void getScore()
	{
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened())
        {
            final Request getScoreRequest = new Request(Session.getActiveSession(), "me/scores", null, HttpMethod.GET,
            	new Request.Callback() {
            		public void onCompleted(Response response) 
            		{
            			FacebookRequestError error = response.getError();
            			if(error != null)
            			{
            				Log.e("BulkyLog","Getting Score from Facebook failed: "+error.getErrorMessage() );
            				BulkyEngineJNI.fbGetScoreError(error.getErrorMessage());
            			}
            			else
            			{
            				Log.d("BulkyLog","Score get successfully from Facebook");
            				try
            				{
            					// getString turns a numeric score into text, for example 1200
            					// becomes "1200", which Integer.valueOf then parses.
            					String score = response.getGraphObject().getInnerJSONObject().getJSONArray("data").getJSONObject(0).getString("score");
            					BulkyEngineJNI.fbGetScoreSuccessful(Integer.valueOf(score));
            				}
            				catch(Exception e)
            				{
            					e.printStackTrace();
    	                    	BulkyEngineJNI.fbGetScoreSuccessful(0);
            				}
            			}
            		}
            	});
          	m_activity.runOnUiThread(new Runnable()
			{
            	public void run() 
            	{
            		getScoreRequest.executeAsync();
            	}
			});            
        }
	}
	
	/**
	 * Reads the application's score list from <application id>/scores and flattens each entry into
	 * name, id and score. For example, one entry for user "A" with id "7" and score 30 gives
	 * ["A","7","30"].
	 */
	public void retrieveFriendsScoreList()
	{
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened())
        {
            final Request getScoreRequest = new Request(Session.getActiveSession(), session.getApplicationId()+"/scores", null, HttpMethod.GET,
            	new Request.Callback()
            	{
					public void onCompleted(Response response)
					{
						FacebookRequestError error = response.getError();
						if(error != null)
						{
		                	Log.e("BulkyLog","Getting friends score from Facebook failed: "+error.getErrorMessage() );
		            	    BulkyEngineJNI.fbRetrieveFriendsScoreListError(error.getErrorMessage());
						}
						else
						{
		                	Log.d("BulkyLog","Friends score get successfully from Facebook");
		    				try
		    				{
		    					JSONArray jsonData = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
		    					// Each entry adds three strings in the order name, id, score; this
		    					// differs from the id, name order of the friend list.
		    					ArrayList<String> friendsScores = new ArrayList<String>();
		
		                	    for (int i = 0; i < jsonData.length(); i++)
		                	    {
		                	        JSONObject object = jsonData.getJSONObject(i);
		                	        // add user name
		                	        friendsScores.add(object.getJSONObject("user").getString("name"));
		                	        // add user id
		                	        friendsScores.add(object.getJSONObject("user").getString("id"));
		                	        // add score
		                	        friendsScores.add(object.getString("score"));
		                	    }
		                	    
		        				BulkyEngineJNI.fbRetrieveFriendsScoreListSuccessfull(friendsScores.toArray());
		    				}
		    				catch(Exception e)
		    				{
		    					e.printStackTrace();
		    	                BulkyEngineJNI.fbRetrieveFriendsScoreListError("Exception raised while parsing Facebook friends score list.");
		    				}
						}
            		}
            	});
          	m_activity.runOnUiThread(new Runnable()
			{
            	public void run() 
            	{
            		getScoreRequest.executeAsync();
            	}
			});            
        }		
	}
	
	/**
	 * Opens a requests dialog aimed at friendId and carrying data. The same data string comes back
	 * in every engine callback so that the engine can tell which gift the result belongs to.
	 */
	public void sendGiftToPlayer(String message, String title, String friendId, String data)
	{
		m_activity.runOnUiThread(new Runnable()
		{
            public void run() 
            {
		        Bundle params = new Bundle();
		        params.putString("message", message);
		        params.putString("title", title);
		        params.putString("to", friendId);
		        params.putString("data", data);
		
		        WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(m_activity, Session.getActiveSession(), params))
		            .setOnCompleteListener(new WebDialog.OnCompleteListener()
		            {
		                @Override
		                public void onComplete(Bundle values, FacebookException error) 
		                {
		                    if (error != null) 
		                    {
		                        // A cancel exception is reported as "Request cancelled", and every
		                        // other error is reported as "Network error" whatever its cause.
		                        if (error instanceof FacebookOperationCanceledException)
		                        {
		                        	BulkyEngineJNI.fbSendGiftToPlayerError(data, "Request cancelled");
		                        } 
		                        else
		                        {
		                        	BulkyEngineJNI.fbSendGiftToPlayerError(data, "Network error");
		                        }
		                    } 
		                    else
		                    {
		                        // A result without a request id counts as a cancel, for example
		                        // when the dialog closes without sending.
		                        final String requestId = values.getString("request");
		                        if (requestId != null)
		                        {
		                        	BulkyEngineJNI.fbSendGiftToPlayerSuccessful(data);
		                        } 
		                        else
		                        {
		                        	BulkyEngineJNI.fbSendGiftToPlayerError(data, "Request cancelled");
		                        }
		                    }
		                }
		            })
		            .setTo(friendId)
		            .build();
		        
		        requestsDialog.show();
            }
		});
	}
	
	/**
	 * Fetches me/apprequests, collects the entries that carry data, and deletes each request it
	 * reads. Only a non-null session is checked here.
	 */
	public void receiveGift()
	{
        Session session = Session.getActiveSession();
        if (session != null)
        {
            final Request receiveGiftRequest = new Request(Session.getActiveSession(), "me/apprequests", null, HttpMethod.GET,
                	new Request.Callback()
                	{
    					public void onCompleted(Response response)
    					{
    						FacebookRequestError error = response.getError();
    						if(error != null)
    						{
    		                    Log.e("BulkyLog","Receiving Gift from Facebook failed: "+error.getErrorMessage() );
    		            	    BulkyEngineJNI.fbReceiveGiftError(error.getErrorMessage());
    		                }
    		                else
    		                {
    		                    Log.d("BulkyLog","Gift received successfully from Facebook");
    		    				try
    		    				{
    		    					ArrayList<String> resultArray = new ArrayList<String>();

		                    		JSONArray jsonData = response.getGraphObject().getInnerJSONObject().getJSONArray("data");

		                    		for (int i = 0; i < jsonData.length(); i++)
		                    		{
		                    			JSONObject object = jsonData.getJSONObject(i);

		                    			String userId = object.getJSONObject("from").getString("id");
		                    			String userName = object.getJSONObject("from").getString("name");
		                    			String requestId = object.getString("id");
		                    			// Entries without data are left out of the result but are
		                    			// still deleted below.
		                    			String saveData = object.optString("data", null);
		                    			
		                    			if (saveData != null)
		                    			{
		                        	        // add sender user id
		                        	        resultArray.add(userId);
		                        	        // add sender user name
		                        	        resultArray.add(userName);
		                        	        // add message data
		                        	        resultArray.add(saveData);
		                            	}
		                    			
		                    			// Each request is deleted by its id, and the outcome of
		                    			// the delete is ignored. Deletes are queued while the loop
		                    			// runs, so if a later entry fails to parse, earlier
		                    			// requests are still deleted even though the engine
		                    			// receives the parse error.
		                    			final Request deleteGiftRequest = new Request(Session.getActiveSession(), requestId, null, HttpMethod.DELETE,
		                                	new Request.Callback()
		                    		        {
		                    		            public void onCompleted(Response response)
		                    		            {
		                    		            }
		                    		        });
		                    			
		                    			m_activity.runOnUiThread(new Runnable()
		    							{
		    	                        	public void run() 
		    	                        	{
		    	                        		deleteGiftRequest.executeAsync();
		    	                        	}
		    							});  
		                    		}
    		                    
    		    				// The array holds sender id, sender name and data for each entry.
    		    				// For example, one entry ("5", "A", "x") plus one entry without
    		    				// data gives ["5","A","x"], and both requests are deleted.
    		    				BulkyEngineJNI.fbReceiveGiftSuccessfull(resultArray.toArray());
    		    				}
    		    				catch(Exception e)
    		    				{
    		    					e.printStackTrace();
    		    					BulkyEngineJNI.fbReceiveGiftError("Exception raised while parsing Facebook gift list.");
    		    				}
    		                }
    					}
                	});
              	m_activity.runOnUiThread(new Runnable()
    			{
                	public void run() 
                	{
                		receiveGiftRequest.executeAsync();
                	}
    			});            
            }
	}
	
	/**
	 * Posts an Open Graph story in two steps: it creates an object of the given type, then posts
	 * the action that refers to that object's new id. Only a non-null session is checked, with no
	 * permission check.
	 */
	public void postStory(String type, String typeShort, String imagelink, String url, String title, String action)
	{
						
	    // Keeps only the part of action before the first "?", so "me/ns:act?a=1" becomes
	    // "me/ns:act".
	    if(action.indexOf("?") != -1) 
	    {
		    action = action.substring(0, action.indexOf("?"));
		}
	    	    
        Session session = Session.getActiveSession();
        if (session != null)
        {	
        	Log.d("BulkyLog","Posting Facebook story : "+type+" "+typeShort+" "+imagelink+" "+url+" "+title+" "+action);
    	 
    	    fbPendingBundle = new Bundle();
    	    fbPendingBundle.putString("type", type);
    	    fbPendingBundle.putString("typeShort", typeShort);
    	    fbPendingBundle.putString("imagelink", imagelink);
    	    fbPendingBundle.putString("url", url);
    	    fbPendingBundle.putString("title", title);    	
    	    fbPendingBundle.putString("action", action);    	 
    	    
    	    
         	// First request creates the open graph object                         
            RequestBatch requestBatch = new RequestBatch();
            // create the open graph object
            JSONObject object = new JSONObject();
            try
            {
                object.put("type", type);
                object.put("image", imagelink);
                object.put("title", title);
                object.put("url", url);                
            } 
            catch (Exception e)
            {
                // A failure while filling the object is only printed, and the create request is
                // still sent.
                e.printStackTrace();
            }
            
            Bundle params = new Bundle();
            // The whole object travels as one JSON string in the "object" parameter.
            params.putString("object", object.toString());
            
            // A final copy lets the nested callback read the trimmed action path.
            final String actionPath = action;
            
            Request.Callback objectCallback = new Request.Callback()
            {
                public void onCompleted(Response response) {
                    FacebookRequestError error = response.getError();
                    if(error == null)
                    {
                        // Success! We have our Graph Object
                        // pick the objectId out as a String so we can use it in our next request
                        Bundle params = new Bundle(); 
                        try
                        {
                        	String graphObjectId = response.getGraphObject().getInnerJSONObject().getString("id");
                        	// The object id is sent under the key typeShort, so typeShort "level"
                        	// with id "99" gives level=99, and the story is marked as explicitly
                        	// shared.
                        	params.putString(typeShort, graphObjectId);
                        	params.putString("fb:explicitly_shared", "true");                           
                        }
                        catch(JSONException e)
                        {
        	                Log.e("BulkyLog","Posting Story to Facebook failed: Facebook created Graph Object correctly but I could not take the JSON out of it!");
        	                e.printStackTrace();
        	                // When the id cannot be read, the method returns after logging and the
        	                // engine receives no callback.
        	                return;
                        }

						final Request postStoryRequest = new Request(Session.getActiveSession(), actionPath, params, HttpMethod.POST,
						        	new Request.Callback()
								{
									@Override
									public void onCompleted(Response response)
									{
										FacebookRequestError error = response.getError();
										if(error != null)
										{
						                    Log.e("BulkyLog","Posting Story to Facebook failed: "+error.getErrorMessage() );
						                    BulkyEngineJNI.fbPostStoryError(error.getErrorMessage());
						                }
						                else
						                {
						                    Log.d("BulkyLog","Story posted successfully to Facebook");
						    				// The toast is posted through runOnUiThread so it is
						    				// shown on the UI thread whichever thread runs this
						    				// callback.
						    				m_activity.runOnUiThread(new Runnable() {
						                        public void run() {
						            				Toast.makeText(m_activity.getApplicationContext(), "Post OK!", Toast.LENGTH_SHORT).show();
						                        }
						                   });
						                    
						                    BulkyEngineJNI.fbPostStorySuccessful(true);
						                }
									}
						        });
		              	m_activity.runOnUiThread(new Runnable()
						{
		                	public void run() 
		                	{
		                		postStoryRequest.executeAsync();
		                	}
						});     
           
                    }
                    else 
                    {
		                Log.e("BulkyLog","Could not create Facebook Open Graph object: "+error.getErrorMessage() );
		                BulkyEngineJNI.fbPostStoryError(error.getErrorMessage());
                    }
                }
            };

            Request request = new Request(Session.getActiveSession(), "me/objects/"+type, params, HttpMethod.POST, objectCallback);
            // The entry is named within the batch, which holds only this create request; the story
            // post is issued separately from objectCallback.
            request.setBatchEntryName("objectCreate");

            requestBatch.add(request);

          	m_activity.runOnUiThread(new Runnable()
			{
            	public void run() 
            	{
            		// Starts the create request on the UI thread, and objectCallback then chains
            		// the action post.
            		requestBatch.executeAsync();
            	}
			});            
        }	
	}
}
