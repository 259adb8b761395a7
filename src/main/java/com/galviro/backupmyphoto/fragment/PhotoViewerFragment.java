/*
 * Shows one photo in a WebView, scaled to fit the screen. A background loader decodes a
 * size-limited bitmap from one of three sources: the cache file, an entry extracted from a backup
 * archive, or the plain file path. It writes the bitmap to the cache folder as JPEG and returns a
 * PhotoModel with its size, its shape flags and two HTML halves around an img tag. The fragment
 * then places a style attribute, chosen from the screen orientation and the photo shape, between
 * those halves and loads the page. On rotation the stored model is reused, so nothing is decoded
 * again.
 */
package com.galviro.backupmyphoto.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.galviro.backupmyphoto.R;
import com.galviro.backupmyphoto.base.BaseAsyncTaskLoader;
import com.galviro.backupmyphoto.util.BitmapHelper;
import com.galviro.backupmyphoto.util.C;
import com.galviro.backupmyphoto.util.DatabaseHelper;
import com.galviro.backupmyphoto.util.EncryptHelper;
import com.galviro.backupmyphoto.util.ZipHelper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The 'photo viewer' fragment
 */
public class PhotoViewerFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<PhotoViewerFragment.PhotoModel>{
	
	/** The fragment tag */
	public static final String TAG = "tag_fragment_photo_viewer";
	
	/** UI Controls */
	private WebView mWebViewContent;
	private TextView mTextViewEmptyText;
	private ProgressBar mProgressBar;
	
	/** Variable which holds data from the loader */
	private PhotoModel mPhotoModel;
	
	/** Arguments variables */
	private String mFilePath;
	private String mCacheFolderPath;
	private boolean mIsBackupFile;
	
	/**
	 * New instance for this fragment
	 * 
	 * @return The {@code PhotoViewerFragment} class
	 */
	public static PhotoViewerFragment newInstance(Bundle arguments) {
		
		// The Bundle must carry the file path, cache folder and backup flag keys that onCreate
		// reads.
		PhotoViewerFragment fragment = new PhotoViewerFragment();
		fragment.setArguments(arguments);
		
		return fragment;
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// A retained instance keeps mPhotoModel and the argument fields when the activity is
		// recreated, so a rotation can redraw without reloading.
		setRetainInstance(true);
		
        // Get arguments
        Bundle arguments = getArguments();
        // These keys are the same ones initLoader writes into the loader Bundle and MyListLoader
        // reads back.
        mFilePath        = arguments.getString("arg_string_file_path");
        mCacheFolderPath = arguments.getString("arg_str_cache_folder_path");
        mIsBackupFile    = arguments.getBoolean("arg_bool_is_backup_file");
        
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_photo_viewer, container, false);
		
		mWebViewContent    = (WebView)view.findViewById(R.id.webView_Content);
        mTextViewEmptyText = (TextView)view.findViewById(R.id.textView_Empty);
        mProgressBar       = (ProgressBar)view.findViewById(R.id.progressBar_Progress);
        
        // Set the empty text
        mTextViewEmptyText.setText(R.string.Unable_to_load_photo_file_error);
                
        // Set web view background color 
        mWebViewContent.setBackgroundColor(Color.BLACK);
        
        // Get web view settings
		WebSettings webSettings = mWebViewContent.getSettings();
		
		// Enable zooming the web view content
		webSettings.setBuiltInZoomControls(true);
		
		// Check if multi touch is supported
		boolean hasMultiTouch = getActivity().getPackageManager().hasSystemFeature(
			PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
		
		// Disable the zoom controls, only for API 11+
		if(hasMultiTouch)
			disableZoomControl(webSettings);
		
		// Overview mode together with a wide viewport opens the page zoomed out to fit its width,
		// and the built-in zoom set above still allows pinching.
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		
		return view;
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
        // Show message if file path is empty
        if (C.isEmptyString(mFilePath))
        	mTextViewEmptyText.setVisibility(View.VISIBLE);
        else {
        	
            // The screen is allowed to follow the sensor only when there is a file to show, and
            // loading starts from here.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            
        	initLoader();
        	
        }
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
				
		// The view is redrawn only once a model has loaded and the new orientation is landscape or
		// portrait; any other orientation value is ignored.
		if (mPhotoModel != null && (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || 
			newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)) {
			
	        // Shows the progress bar while the page is rebuilt, and showWebViewData switches the
	        // views back.
	        mWebViewContent.setVisibility(View.GONE);
	        mProgressBar.setVisibility(View.VISIBLE);		
			
			showWebViewData();
			
		}
		
	}

	@Override
	public Loader<PhotoModel> onCreateLoader(int id, Bundle args) {
		
        // Hides the WebView before loading; onLoadFinished then shows either the empty text or the
        // photo.
        mWebViewContent.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        
        // args is the fresh Bundle that initLoader builds from the fragment's argument fields.
        return new MyListLoader(getActivity(), args);
        
	}	

	@Override
	public void onLoadFinished(Loader<PhotoModel> loader, PhotoModel data) {
		
        // A null result means loadInBackground got no bitmap, so the error text replaces the
        // spinner.
        if (data == null) {
        	
            mTextViewEmptyText.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            
        } else {
        	
    	    // Store the loaded data
            mPhotoModel = data;
            
            showWebViewData();
            
        }		
		
	}

	/**
	 * Nothing is released here, so mPhotoModel stays usable for later orientation changes.
	 */
	@Override
	public void onLoaderReset(Loader<PhotoModel> loader) {
		
	}	
	
	/**
	 * The content loader for 'photo viewer'
	 */
	public static class MyListLoader extends BaseAsyncTaskLoader<PhotoModel> {
		
		/** Arguments variables */
		private final String mFilePath;
		private final String mCacheFolderPath;
		private final boolean mIsBackupFile;

		public MyListLoader(Context context, Bundle arguments) {
			
			super(context);
			
            // Get arguments
            mFilePath        = arguments.getString("arg_string_file_path");
            mCacheFolderPath = arguments.getString("arg_str_cache_folder_path");
            mIsBackupFile    = arguments.getBoolean("arg_bool_is_backup_file");
			
		}

		@Override
		public PhotoModel loadInBackground() {
			
			PhotoModel photoModel = null;
			
			File cacheFolder = new File(mCacheFolderPath);
			// The cache name is the MD5 of the source path plus .jpg, so the same path always maps
			// to the same cache file; for backups the same name is also the archive entry to
			// extract.
			File cacheFile   = new File(cacheFolder, EncryptHelper.getMD5String(mFilePath) + ".jpg");
			
			Bitmap bitmapCache = null;
			File tempFile = null;
			
			// The same pixel limit is passed for both width and height.
			int maxSize = getContext().getResources().getDimensionPixelSize(R.dimen.thumbnail_viewer_size);
			
			// On a cache hit the cached JPEG is only decoded, and nothing is written back.
			if (cacheFile.exists()) {
				
				bitmapCache = BitmapHelper.getThumbnailBitmap(
						cacheFile.getAbsolutePath(), maxSize, maxSize);
				
			} else {
				
				// For a backup archive, only the entry named like the cache file is extracted into
				// the temp cache folder, with the app serial from the database passed to the unzip
				// call.
				if (mIsBackupFile) {
					
					// Get app serial
					DatabaseHelper databaseHelper = new DatabaseHelper(getContext());
					
					String appSerial = databaseHelper.getAppSerial();
					String entryName = cacheFile.getName();
					
					File tempFolder = C.getCacheFolder(getContext(), true, C.CACHE_FOLDER_TMP);
					
					ZipHelper.newInstance()
							.unzipFile(new File(mFilePath), tempFolder, entryName, appSerial, false);
					
					// The extracted file is removed further down, but only once a bitmap was
					// decoded from it.
					tempFile = new File(tempFolder, entryName);
					
					
					bitmapCache = BitmapHelper.getThumbnailBitmap(
							tempFile.getAbsolutePath(), maxSize, maxSize);
					
				} else
					bitmapCache = BitmapHelper.getThumbnailBitmap(mFilePath, maxSize, maxSize);				
				
				FileOutputStream fileOutputStream = null;
				
				try {
					
					// Save image to cache folder
					fileOutputStream = new FileOutputStream(cacheFile);
					// Quality 100 keeps the cached copy as close as JPEG allows to the decoded
					// thumbnail.
					bitmapCache.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
					
				} catch (Exception error) {
					C.log(error);
					// A photo that could not be decoded leaves no cache file, so a later view
					// tries the source again.
					cacheFile.delete();
				} finally {
					
					try {
						
						if (fileOutputStream != null)
							fileOutputStream.close();
						
					} catch (Exception error) { C.log(error); }
					
				}
				
			}
			
			// Without a bitmap no model is built, and the fragment shows its empty text.
			if (bitmapCache != null) {
				
				// Delete file in temp folder
				if (tempFile != null)
					tempFile.delete();
				
				photoModel = new PhotoModel();
				
				photoModel.height = bitmapCache.getHeight();
				photoModel.width = bitmapCache.getWidth();
				
				// Square photos get their own flag; for example, 800x600 gives isLandscapePhoto
				// true and 600x800 gives false.
				if (photoModel.height == photoModel.width) {
					
					photoModel.isSquarePhoto = true;
					photoModel.isLandscapePhoto   = false;
					
				} else {
					
					photoModel.isSquarePhoto = false;
					photoModel.isLandscapePhoto   = !(bitmapCache.getHeight() > 
						bitmapCache.getWidth());
					
				}
					
				photoModel.cacheFilePath = cacheFile.getAbsolutePath();
				
				// html1 ends inside the open img tag so a style attribute can be inserted before
				// html2 closes it; the table and table-cell display centres the image both ways.
				photoModel.html1 = "<html>" +
						"  <head>" +
						"    <style>" +
						"      html,body { margin: 0; padding: 0; width: 100%; height: 100%; }" +
						"      html { display: table; }" +
						"      body { display: table-cell; vertical-align: middle; text-align: center; }" +
						"    </style>" +
						"  </head>" +
						"  <body style='background-color: black;'>" +
						"    <img alt='' src='" + photoModel.cacheFilePath + "'";
				
				photoModel.html2 = " />" +
						"  </body>" +
						"</html>";				
					
			}
					
			return photoModel;
			
		}
		
	}
	
	/**
	 * The loaded photo data
	 */
	public static class PhotoModel {
		
		/**
		 * Height and width are those of the size-limited bitmap, not of the original photo.
		 */
		public int height;
		public int width;
		
		public String cacheFilePath;
		
		public boolean isSquarePhoto;
		public boolean isLandscapePhoto;
		
		/**
		 * The two halves are joined with a style string in showWebViewData, never loaded on their
		 * own.
		 */
		public String html1;
		public String html2;
		
	}
	
	/**
	 * Show the html data in web view
	 */
	private void showWebViewData() {
		
		// The style starts with a space so it separates from the src attribute; if the orientation
		// is neither landscape nor portrait, no size is set.
		int orientation = getResources().getConfiguration().orientation;
		String style = " ";
		
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			
			// In landscape, portrait and square photos are limited by height and wide photos by
			// width, so the image stays on screen.
			if (mPhotoModel.isSquarePhoto || !mPhotoModel.isLandscapePhoto)
				style += "style='height: 90%;'";
			else
				style += "style='width: 90%;'";
			
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			
			// In portrait, only very tall photos are limited by height; for example, 300x1000
			// gives 1000 > 900, so height is 90%, while 600x1000 gives width 90%.
			if (mPhotoModel.height > mPhotoModel.width * 3)
				style += "style='height: 90%;'";
			else
				style += "style='width: 90%;'";
			
		}
		
		
		mWebViewContent.loadDataWithBaseURL("file:///android_asset/", mPhotoModel.html1 +
			style + mPhotoModel.html2, "text/html", "utf-8", null);
		
        mWebViewContent.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
		
	}
	
	/**
	 * Initialize the loader
	 */
	private void initLoader() {
		
		// An existing loader 0 is restarted so it takes the new Bundle; otherwise it is created.
		LoaderManager loaderManager = getLoaderManager();
		
		// New content of arguments
		Bundle arguments = new Bundle();
		arguments.putString("arg_string_file_path", mFilePath);
		arguments.putString("arg_str_cache_folder_path", mCacheFolderPath);
		arguments.putBoolean("arg_bool_is_backup_file", mIsBackupFile);
		
		// If loader exists
		if (loaderManager.getLoader(0) != null)
			loaderManager.restartLoader(0, arguments, this);
		else
			loaderManager.initLoader(0, arguments, this);
		
	}
	
	/**
	 * Disable zoom control in web view, only for API 11+
	 * 
	 * @param webSettings The web settings
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void disableZoomControl(WebSettings webSettings) {
		
		// Disable the zoom controls, only for API 11+
		if (C.isApiHC())
			webSettings.setDisplayZoomControls(false);
		
	}	

}
