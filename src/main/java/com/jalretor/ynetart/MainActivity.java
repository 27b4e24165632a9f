/*
 * Hosts the app. onCreate picks the start URL, lets a notification link override it, creates the
 * HTML5WebView and shows its layout. It then wires the toolbar buttons and the side menu to load
 * configured URLs into that view. It also registers the device for push messages, reposting an
 * existing registration id to the push server on a background thread. The back key walks the web
 * history before leaving the activity.
 */
package com.jalretor.ynetart;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MainActivity extends Activity {

	HTML5WebView mWebView;
	
	
	
	@Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
	
    @SuppressWarnings("unused")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
      	super.onCreate(savedInstanceState);
    	// Window features must be requested before setContentView below, so this call comes first.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	// Keeps the display on
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
    	String MyUrl = getString(R.string.start_url);
    	
    	
        Intent i = getIntent();
    	Bundle extras = i.getExtras();
    	
    	
    	// Any launch with extras, including a tap on a push notification, clears all of the app's
    	// notifications.
    	if (extras != null) {
    		    
    		NotificationManager notificationManager;
    		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    		notificationManager.cancelAll();
    			String URL = extras.getString("NOTIFICATION_LINK_URL");
	    		// The pushed link replaces the start URL only when it is a non-empty http or https
	    		// URL whose host is in local_domains. Any other link is ignored and the start URL
	    		// loads.
	    		if((URL != null) && (!URL.equals("")) && isLocalUrl(URL)) {
	    			Toast.makeText(this, getString(R.string.push_reload_message), Toast.LENGTH_LONG).show();
	    			MyUrl = URL;
	    			
	    		}
   	      }
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, -1);
        mWebView = new HTML5WebView(this);
        // After recreation the saved page and history are restored instead of loading MyUrl, so a
        // notification link is not applied in that case.
        if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        } else {
        	mWebView.loadUrl(MyUrl);
           
        }
        
        // The action views found below live in the layout inflated by HTML5WebView, so
        // findViewById can reach them only after this call.
        setContentView(mWebView.getLayout());
        
        
        
        // The menu toggle is wired only when action_1_link is set, matching the toolbar being
        // hidden otherwise.
        if (getString(R.string.action_1_link).length() > 0 ) {
        	// Menu toggle
            LinearLayout my_layout = (LinearLayout) findViewById(R.id.action_menu);
            my_layout.setOnClickListener(new View.OnClickListener() {
   			 
   			@Override
   			public void onClick(View v) {
   				
 		 		FrameLayout MyContentView = (FrameLayout) findViewById(R.id.main_content);
		        LinearLayout MyContentMenuView = (LinearLayout) findViewById(R.id.main_content_menu);
		        
		        // Swaps between page and menu: a page that is not visible is shown and the menu
		        // hidden, otherwise the page is hidden and the menu shown.
		        if (MyContentView.getVisibility() != View.VISIBLE) {
		        	
		        	MyContentView.setVisibility(View.VISIBLE);
		        	MyContentMenuView.setVisibility(View.GONE);
		        	
		        	
		        } else {
		        	
		        	MyContentView.setVisibility(View.GONE);
		        	MyContentMenuView.setVisibility(View.VISIBLE);
		        }
        		
        	
        	
        		 		       
         		
         	}
         
        });
        }
        
        if (!getString(R.string.action_3_link).equals("") ) {
            LinearLayout my_layout = (LinearLayout) findViewById(R.id.action_3);
            final Activity a = this;
            my_layout.setOnClickListener(new View.OnClickListener() {
    			 
    			@Override
    			public void onClick(View v) {
    			
    				FrameLayout MyContentView = (FrameLayout) findViewById(R.id.main_content);
    		        LinearLayout MyContentMenuView = (LinearLayout) findViewById(R.id.main_content_menu);
    		        MyContentView.setVisibility(View.VISIBLE);
    		        // The menu is made INVISIBLE here, not GONE as in the toggle. The toggle only
    		        // checks the page's visibility, so it works from either state.
    		        MyContentMenuView.setVisibility(View.INVISIBLE);
        		// Each action button reads its link when tapped and loads it into the same view.
        		mWebView.loadUrl(a.getString(R.string.action_3_link));
        		
        	}
        });
        }
        
        if (!getString(R.string.action_2_link).equals("") ) {
            LinearLayout my_layout = (LinearLayout) findViewById(R.id.action_2);
            final Activity a = this;
            my_layout.setOnClickListener(new View.OnClickListener() {
    			 
    			@Override
    			public void onClick(View v) {
    				
    				FrameLayout MyContentView = (FrameLayout) findViewById(R.id.main_content);
    		        LinearLayout MyContentMenuView = (LinearLayout) findViewById(R.id.main_content_menu);
    		        MyContentView.setVisibility(View.VISIBLE);
    		        MyContentMenuView.setVisibility(View.INVISIBLE);
        		mWebView.loadUrl(a.getString(R.string.action_2_link));
        	
        		
                 		
        		
        	}
         
        });
        }
        
        if (!getString(R.string.action_1_link).equals("") ) {
            LinearLayout my_layout = (LinearLayout) findViewById(R.id.action_1);
            
            final Activity a = this;
            my_layout.setOnClickListener(new View.OnClickListener() {
      			 
      			@Override
      			public void onClick(View v) {
      				
      				FrameLayout MyContentView = (FrameLayout) findViewById(R.id.main_content);
      		        LinearLayout MyContentMenuView = (LinearLayout) findViewById(R.id.main_content_menu);
      		        MyContentView.setVisibility(View.VISIBLE);
      		        MyContentMenuView.setVisibility(View.INVISIBLE);
          		mWebView.loadUrl(a.getString(R.string.action_1_link));
          		
                   		
          		
          	}
           
          });
          }
        
        
        
           
   	     // Labels come from menu_items and URLs from menu_items_locations by the same position, so
   	     // the two arrays must have the same order and length.
   	     String[] menu_items = getResources().getStringArray(R.array.menu_items);
   	     ListView menu_listview = (ListView) findViewById(R.id.main_content_menu_listview);
   	     ArrayAdapter<String> test = new ArrayAdapter<String>(this,
   	        R.layout.custom_list_item, menu_items);
   	     menu_listview.setAdapter(test);
   	     
   	     menu_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			String[] menu_items = getResources().getStringArray(R.array.menu_items_locations);
				FrameLayout MyContentView = (FrameLayout) findViewById(R.id.main_content);
		        LinearLayout MyContentMenuView = (LinearLayout) findViewById(R.id.main_content_menu);
		        MyContentView.setVisibility(View.VISIBLE);
		        MyContentMenuView.setVisibility(View.INVISIBLE);
    		mWebView.loadUrl(menu_items[position]);
	 	}
   	     }); 
	
        //GCM
         try {
         // Both checks throw when the device or manifest cannot use GCM, and the surrounding catch
         // then skips registration entirely.
         GCMRegistrar.checkDevice(this);
         GCMRegistrar.checkManifest(this);
         final String regId = GCMRegistrar.getRegistrationId(this);
         // An empty id means the device is not registered yet. Registration runs asynchronously,
         // and the new id reaches GCMIntentService.onRegistered, which posts it.
         if (regId.equals("")) {
          GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
         } else {
        	final Activity a = this; 
        	 
        	 // An id that is already stored is posted again on every launch. The post runs on a
        	 // new thread so the network call stays off the UI thread.
        	 new Thread(new Runnable() {
     		    public void run() {
     		        	HttpClient httpclient = new DefaultHttpClient();
     		            HttpPost httppost = new HttpPost("https://push.example/messaging/API/GCM/register_device.php");

     		            try {
     		                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
     		                nameValuePairs.add(new BasicNameValuePair("app_id", a.getString(R.string.app_id)));
     		                nameValuePairs.add(new BasicNameValuePair("gcm_id", regId));
     		                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
     		                httpclient.execute(httppost);
     		                GCMRegistrar.setRegisteredOnServer(a, true);
     		            } catch (Exception e) {}
     		    }
     		}).start();
        	 
         }
         } catch (Exception e) {}

        

    }
    
    private boolean isLocalUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return false;
        String host = uri.getHost();
        if (host == null) return false;
        for (String name : getResources().getStringArray(R.array.local_domains)) {
            if (host.equals(name)) return true;
        }
        return false;
    }

    /**
     * True only when there is an active network and it reports connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } 
        return false;
    } 


    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) // Detect "Back" key
                                                          // pressed
    {
    	boolean result;
    	if(mWebView==null) {
    		super.onKeyDown(keyCode, event);
    	}
    	
        // Back steps back in the web view's history when possible; otherwise the default Activity
        // handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
               
         if (mWebView.canGoBack()) 
          
        { 
        	mWebView.goBack(); 
            result = true;
                
        } else {
        	result = super.onKeyDown(keyCode, event);
        }
        } else {
        	result = super.onKeyDown(keyCode, event);
        }
               
        return result;

    }
}
