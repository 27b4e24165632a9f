/*
 * Full-screen WebView that builds its own surrounding layout and runs browsing for MainActivity.
 * Construction inflates custom_screen, places the view in its main_content frame, configures
 * settings and preloads cookies; the host then shows getLayout(). The chrome client swaps the page
 * out for HTML5 full-screen views, drives the splash image and progress bar, and turns new-window
 * requests into temporary child views. The view client keeps hosts listed in local_domains inside
 * the view, tries to hand other links to an external ACTION_VIEW activity, and replaces connection
 * failures with a tap-to-retry page.
 */
package com.jalretor.ynetart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.List;

/**
 * This class serves as a WebView to be used in conjunction with a MainActivity
 * object.
 */
@SuppressLint("SetJavaScriptEnabled")
public class HTML5WebView extends WebView {
	
	/**
	 * Stays true until progress first reaches 60. While it is true the splash image stays up and
	 * the progress bar is never shown.
	 */
	private boolean mFirstLoad = true;
	private Context mContext;
	private ImageView mSplash;
    static final String LOGTAG = "HTML5WebView";

    private MyWebChromeClient mWebChromeClient;

  
    /**
     * Holds the full-screen view from onShowCustomView. It is non-null exactly while one is
     * displayed, which is what inCustomView and the back key test.
     */
    private View mCustomView;
    private FrameLayout mContentView;
    private FrameLayout mBrowserFrameLayout;
    private FrameLayout mLayout;
    private LinearLayout mContentToolbarView;
    private LinearLayout mProgressbarView;
    private FrameLayout mCustomViewContainer;
    /**
     * Callback for the current custom view, told when that view is removed.
     */
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    /**
     * Shared layout params that make a child fill its parent in both directions.
     */
    static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            		ViewGroup.LayoutParams.MATCH_PARENT);

    public HTML5WebView(Context context) {
        super(context);
        init(context);
    }

    public HTML5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HTML5WebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
   

    /**
     * All three constructors end here. The cast to Activity throws ClassCastException for any
     * other kind of context.
     */
    private void init(Context context) {
    	mContext = context;
    	
        Activity a = (Activity) mContext;
        mLayout = new FrameLayout(context);

        mBrowserFrameLayout = (FrameLayout) LayoutInflater.from(a)
                .inflate(R.layout.custom_screen, null);
        mContentView = (FrameLayout) mBrowserFrameLayout.findViewById(R.id.main_content);
        mContentToolbarView = (LinearLayout) mBrowserFrameLayout.findViewById(R.id.buttons_holder);
        mProgressbarView = (LinearLayout) mBrowserFrameLayout.findViewById(R.id.progressbar);
        mCustomViewContainer = (FrameLayout) mBrowserFrameLayout.findViewById(R.id.fullscreen_custom_content);
        mSplash = (ImageView) mBrowserFrameLayout.findViewById(R.id.imageSplash);
        
        // An empty action_1_link hides the whole toolbar. The chrome client checks the same string
        // before toggling the toolbar again.
        if (a.getString(R.string.action_1_link).length() == 0) {
        	mContentToolbarView.setVisibility(View.GONE);
        }
        
        mLayout.addView(mBrowserFrameLayout, COVER_SCREEN_PARAMS);
        

        // Configure the webview
        mWebChromeClient = new MyWebChromeClient();
        this.setWebChromeClient(mWebChromeClient);
        this.setWebViewClient(new MyWebViewClient());
        WebSettings s = getSettings();
        
        if (a.getString(R.string.zoom).equals("true")) {
            s.setBuiltInZoomControls(true);
        }else{
        	s.setBuiltInZoomControls(false);
        }
        // Plugin state is set with the newer API where available, otherwise with the older boolean
        // setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
        	s.setPluginState(WebSettings.PluginState.ON);        } else {
        	s.setPluginsEnabled(true);
        }
        s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSavePassword(false);
        s.setSaveFormData(false);
        s.setJavaScriptEnabled(true);
        s.setSupportMultipleWindows(true);
        s.setGeolocationEnabled(true); 
        s.setGeolocationDatabasePath("data/data/com.jalretor/" + a.getString(R.string.app_id) + "/databases/");	
        s.setDatabasePath("data/data/com.jalretor/" + a.getString(R.string.app_id) + "/databases/");
        s.setDomStorageEnabled(true);
        

        String ua = s.getUserAgentString();
        // The marker is appended to the stock user agent, so servers see the normal string
        // followed by " MOBAPP)".
        ua = ua + " MOBAPP)";
        
        s.setUserAgentString(ua);
        
       s.setAppCacheEnabled(true);
        
       s.setAppCachePath(a.getApplicationContext().getCacheDir().getAbsolutePath());
      // 5 * 1024 * 1024 = 5,242,880 bytes for the application cache.
      s.setAppCacheMaxSize(5 * 1024 * 1024);
      
      s.setCacheMode(WebSettings.LOAD_DEFAULT);
        
        s.setLoadsImagesAutomatically(true);
        
        s.setDatabaseEnabled(true);
      
        
        s.setSupportZoom(true);
        
        // Sets an initial scale of 1 percent. Combined with wide view port and overview mode, the
        // page starts zoomed out.
        setInitialScale(1);
        
        s.setRenderPriority(WebSettings.RenderPriority.HIGH);
        
        setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
        setScrollbarFadingEnabled(true);
        

        // The view adds itself to main_content here, so the host must show getLayout() rather than
        // the view itself.
        mContentView.addView(this);
        final String[] all_cookies = getResources().getStringArray(R.array.cookies);
        
        if (all_cookies.length > 0 ) {
        
        	CookieSyncManager.createInstance(this.getContext());
            CookieManager cookies = CookieManager.getInstance();
        	cookies.setAcceptCookie(true);
        	
        	// Each entry is "url, cookie"
        	for ( String current_cookie : all_cookies ) {
        		// The separator regex also eats spaces around the comma, so "host.test , k=v"
        		// gives ["host.test", "k=v"]. Each entry needs at least one comma, and anything
        		// after a second comma is dropped.
        		List<String> single_cookie = Arrays.asList(current_cookie.split("\\s*,\\s*"));
        		cookies.setCookie(single_cookie.get(0), single_cookie.get(1));
        	}
        	
        	// Flushes the cookie manager's values after all entries are set.
        	CookieSyncManager.getInstance().sync();

          } 
       
        
        

    }
    
    /**
     * Returns the root of the inflated hierarchy; its main_content frame holds this view.
     */
    public FrameLayout getLayout()
    {
    	return mLayout;
    }
    

    public boolean inCustomView() {
        return (mCustomView != null);
    }

    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }

    /**
     * Back first closes a full-screen custom view, then steps back in history. The default
     * handling runs only when neither applies.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) // Detect "Back" key
                                                          // pressed
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
               
         if (inCustomView()) {
        hideCustomView(); return true;
               
         } else if (canGoBack()) 
          
        { goBack(); return true;
                
        } }
               
        return super.onKeyDown(keyCode, event);

    }

    private class MyWebChromeClient extends WebChromeClient {
        private Bitmap mDefaultVideoPoster;
        private View mVideoProgressView;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
        	
        	// The page is hidden, and the toolbar too when it exists, before the duplicate check
        	// below.
        	HTML5WebView.this.setVisibility(View.GONE);

        	Activity a = (Activity) mContext;
        	if (a.getString(R.string.action_1_link).length() > 0) {
        		mContentToolbarView.setVisibility(View.GONE);
        	}
        	

            // if a view already exists then immediately terminate the new one
            if (mCustomView != null) {
                // Only one custom view is kept at a time, so the new one is dismissed at once
                // through its own callback.
                callback.onCustomViewHidden();
                return;
            }

            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            
            mCustomViewContainer.setVisibility(View.VISIBLE);

        }

        @Override
        public void onHideCustomView() {

            // Nothing is shown, so there is no stored callback to call.
            if (mCustomView == null)
                return;
            
            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);
            // The stored callback runs after the view has left the container and mCustomView is
            // cleared, so inCustomView already reports false.
            mCustomViewCallback.onCustomViewHidden();
            // Show the content view.
            Activity a = (Activity) mContext;
            if (a.getString(R.string.action_1_link).length() > 0) {
            	mContentToolbarView.setVisibility(View.VISIBLE);
            }
            HTML5WebView.this.setVisibility(View.VISIBLE);

        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // The poster is decoded from resources on first request and reused afterwards; the
            // loading view below follows the same lazy pattern.
            if (mDefaultVideoPoster == null) {
                mDefaultVideoPoster = BitmapFactory.decodeResource(
                        getResources(), R.drawable.default_video_poster);
            }
            return mDefaultVideoPoster;
        }

        @Override
        public View getVideoLoadingProgressView() {
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                mVideoProgressView = inflater.inflate(
                        R.layout.video_loading_progress, null);
            }
            return mVideoProgressView;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            ((Activity) mContext).setTitle(title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        	// The cast throws when the host is not MainActivity, and the catch below then skips
        	// all the updates.
        	MainActivity a = (MainActivity) mContext;
            try
            {
	            // Below 60 the bar appears, except during the first load, when the splash covers
	            // the screen. At 60 or more the splash is removed once and the bar hides. For
	            // example, progress 30 then 70 on the first page shows only the splash, while 30
	            // on a later page shows the bar.
	            if (newProgress < 60) {
	            	if (!mFirstLoad) mProgressbarView.setVisibility(View.VISIBLE);
	            } else {
	        	if (HTML5WebView.this.mFirstLoad) {
	        		mSplash.setVisibility(View.GONE);
	        		HTML5WebView.this.mFirstLoad = false;
	        		
	        	}
	            	mProgressbarView.setVisibility(View.GONE);
	            }
            	
            	
            	
            	((Activity) mContext).getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress*1000);
        	
            }
            catch (Exception e) {
            	
            }
        }
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Grants geolocation to every requesting origin; the false argument means the grant is
            // not retained.
            callback.invoke(origin, true, false);
          }

    public void onCloseWindow(WebView window) {
    }

    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg){
                // A new-window request gets a child WebView stacked on top in main_content.
                // Handing the child to the transport and sending resultMsg makes the requested
                // page load into it.
                WebView childView = new WebView(HTML5WebView.this.getContext());
                childView.getSettings().setJavaScriptEnabled(true);
                childView.setWebViewClient(new MyBlankWebViewClient());
                mContentView.addView(childView);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(childView);
                resultMsg.sendToTarget();
                return true;
    }

    }
    
    /**
     * Client for child windows. Whatever URL the child navigates to is handed to an external
     * activity, and the child is removed either way.
     */
    private class MyBlankWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	boolean external;
                try {
                	
                	Log.d("MOBWRAPPER", "MyWebViewClient.shouldOverrideUrlLoading: external URL " + url);		
                	Activity a = (Activity) mContext;
        			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        			a.startActivity(intent);
                	// Removes the last child of main_content, which is the child added in
                	// onCreateWindow as long as nothing was added after it.
                	mContentView.removeViewAt(mContentView.getChildCount()-1);
                	external = true;		
			    } catch(Exception e) {
			    	mContentView.removeViewAt(mContentView.getChildCount()-1);
			    	// No activity could be started, so false is returned.
			    	external = false;
			    }

			return external;    	
        }
    }

    private class MyWebViewClient extends WebViewClient {
    	
    	
    	public void onPageFinished(WebView view, String url) {
    		
    		try {
    		@SuppressWarnings("unused")
			MainActivity a = (MainActivity) mContext;
    		mProgressbarView.setVisibility(View.GONE);
    		
    		}
    		catch (Exception e) {}
    		
    	}
    	
    	
    	@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		
		    boolean external;
		    try {
		    	Uri uri = Uri.parse(url);
		    	String host = uri.getHost();
		    	String[] local_domains = getResources().getStringArray(R.array.local_domains);
		    	for(String name : local_domains) {
				    if(host.equals(name)) return false;
				}
		    }
		    catch(Exception e) {}
		    
			// Returning true tells the view the URL was handled, so it stays on the current page.
			// Returning false after a failed start lets the view load the URL itself.
			try {
		    	
		    	Log.d("MOBWRAPPER", "MyWebViewClient.shouldOverrideUrlLoading: external URL " + url);		
		    	Activity a = (Activity) mContext;
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				a.startActivity(intent);
				external = true;		
			} catch(Exception e) {
				external = false;
			}

			return external;

    	}

    	@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    		
    		
    		MainActivity a = (MainActivity) mContext;
    		
           // For error codes -2 and -6 the view shows a generated offline page instead of the
           // default error handling. Code -10 steps back in history, and any other code uses the
           // default handling.
           if (errorCode == -2 || errorCode == -6 ) {
        	   
        	boolean local = false;
        	String currentHost = Uri.parse(failingUrl).getHost();
        	String[] local_domains = getResources().getStringArray(R.array.local_domains);
		    
	    	for(String name : local_domains) {
			    if(currentHost.equals(name)) local = true;
			}
        	
        	// Only listed hosts are retried as they were; any other failing URL is replaced by the
        	// start URL.
        	if (!local) failingUrl = a.getString(R.string.start_url);
        	
        	// Keep the URL from breaking out of the onclick attribute
        	String safeUrl = failingUrl.replace("&", "&amp;").replace("'", "%27").replace("\"", "%22").replace("\\", "%5C");
        	
            // The page has a 320x480 body whose onclick navigates to the retry URL, so one tap
            // anywhere retries the load.
            String summary = "<html><head><meta name='viewport' content='width=320' /></head><body style='width:320px;height:480px;' onclick='location.href=\""+safeUrl+"\";'>" +
                       "<table height=100% width=100%><tbody><tr><td valign=middle>" +
                       a.getString(R.string.no_connection_message) +"</td></tr></tbody></table></body></html>";
            // The drawable resource base URL lets relative references in the no_connection_message
            // markup resolve to drawables.
            view.loadDataWithBaseURL("file:///android_res/drawable/", summary, "text/html", "utf-8", null);
            mProgressbarView.setVisibility(View.GONE);
            return;
            }
           if (errorCode == -10) {
        	   view.goBack();
           } else {
        	   super.onReceivedError(view, errorCode, description, failingUrl);

           }
        }
    }
}
