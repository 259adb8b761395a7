package com.galviro.backupmyphoto.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.galviro.backupmyphoto.R;
import com.galviro.backupmyphoto.base.BaseDialog;
import com.galviro.backupmyphoto.util.C;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Custom Dialog with {@link WebView} which opens a Html file that is stored in assets folder
 * and shows it as the dialog content
 *
 * @extends {@link BaseDialog}
 * @see {@link DialogInterface.OnClickListener}
 */

public class WebViewDialog extends BaseDialog implements DialogInterface.OnClickListener {
    /**
     * @member mDialog An instance of {@link AlertDialog}
     */
    private AlertDialog mDialog;
    /**
     * @member mWebView An instance of {@link WebView}
     */
    private WebView mWebView;


    /**
     * Static factory creates an instance of {@link WebViewDialog}
     *
     * @param args {@link Bundle} of data
     * @return An instance of {@link WebViewDialog}
     */
    public static WebViewDialog newInstance (Bundle args) {
        WebViewDialog dialog = new WebViewDialog ();
        dialog.setArguments (args);

        return dialog;
    }


    /**
     * Provides the content of Html file, which is located in assets folder
     *
     * @param activity An instance of {@link Activity}
     * @param assetFilePath {@link String Path} of Html file which is located in assets folder
     * @return An instance of {@link View}
     */
    public static View getDialogView (Activity activity, String assetFilePath) {
        // initView(Activity, String) reads no arguments, so a throwaway instance with null args
        // works here and onCreate's path check never runs. Only the returned view is used.
        return newInstance (null).initView (activity, assetFilePath);
    }


    /**
     * Check the asset file path passed in arguments
     *
     * @param savedInstance {@link Bundle} of data
     *
     * @throws IllegalArgumentException If the key {@code arg_str_asset_file_path} is not found
     *                                  in {@link Bundle} arguments, respectively it is {@code empty}
     */
    public void onCreate (Bundle savedInstance) {
        super.onCreate (savedInstance);

        String assetFilePath = getArguments ().getString ("arg_str_asset_file_path");

        if (C.isEmptyString (assetFilePath)) {
            // A missing or empty path fails here, before any dialog is built.
            throw new IllegalArgumentException ("Path of asset file not set.");
        }
    }


    /**
     * Create an instance of {@link AlertDialog}
     *
     * @param savedInstance {@link Bundle}, which is saved in
     *                      {@code onSaveInstanceState(Bundle)}
     * @return An instance of {@link AlertDialog}
     */
    public Dialog onCreateDialog (Bundle savedInstance) {
        // The dialog is built once and cached; later calls return the same instance.
        if (mDialog == null) {
            Activity activity = getActivitySupport ();
            AlertDialog.Builder builder = new AlertDialog.Builder (activity);
            builder.setView (initView (activity));
            String tempString;

            /**
             *  Set dialog icon if exist
             */
            int tempInt = args.getInt ("arg_int_icon");
            if (tempInt > 0) {
                builder.setIcon (tempInt);
            }

            /**
             * Set dialog title if exist
             */
            tempString = args.getString ("arg_str_title");
            if (!C.isEmptyString (tempString)) {
                builder.setTitle (tempString);
            }

            /**
             * Set positive button text, default if not set
             */
            tempString = args.getString ("arg_str_positive_text");
            if (!C.isEmptyString (tempString)) {
                builder.setPositiveButton (tempString, this);
            } else {
                tempString = getString (R.string.OK);
                builder.setPositiveButton (tempString, this);
                // The default label is written back so the args reported on click hold the label
                // that was shown.
                args.putString ("arg_str_positive_text", tempString);
            }

            /**
             * Create dialog after initialization
             */
            mDialog = builder.create ();
        }

        return mDialog;
    }


    /**
     * Call {@link BaseDialog#dialogResponse(int, Bundle)}
     *
     * @param dialog {@link DialogInterface} implemented
     * @param which Integer of selection or button
     */
    public void onClick (DialogInterface dialog, int which) {
        // No dismiss() is needed: buttons added through the builder close the dialog after this
        // returns.
        dialogResponse (which, args);
    }


    /**
     * Helper method, create an instance of {@link View}
     * WRAP: {@link #initView(Activity, String)}
     *
     * @param activity An instance of {@link Activity}
     * @return {@link View} with the content of Html file
     */
    private View initView (Activity activity) {
        /**
         * Create an instance of {@link View}
         */
        return initView (activity, args.getString ("arg_str_asset_file_path"));
    }


    /**
     * Create an instance of {@link View} based on the asset file path
     *
     * @param activity An instance of {@link Activity}
     * @param assetPath Path of the Html file in assets folder
     * @return {@link View} with the content of Html file
     */
    private View initView (Activity activity, String assetPath) {
        // The theme wrapper makes the inflated views use DialogTheme whatever the activity's theme
        // is.
        ContextThemeWrapper wrapper = new ContextThemeWrapper (activity, R.style.DialogTheme);
        LayoutInflater inflater = LayoutInflater.from (wrapper);

        View view = inflater.inflate (R.layout.dialog_webview, null, false);
        mWebView = (WebView) view.findViewById (R.id.webView_Content);
        WebSettings webSettings = mWebView.getSettings ();
        webSettings.setSupportZoom (false);
        // The asset base URL lets relative links, images and stylesheets in the HTML resolve
        // inside the assets folder.
        mWebView.loadDataWithBaseURL ("file:///android_asset/", getHtmlData (activity, assetPath),
                            "text/html", "utf-8", null);

        return view;
    }


    /**
     * Get content of Html asset file
     *
     * @param activity An instance of {@link Activity}
     * @param filePath Assets file path of the file
     * @return {@link String} Html content of the file
     */
    private String getHtmlData (Activity activity, String filePath) {
        // readLine strips line breaks, so each line is added back with its own.
        StringBuilder total = new StringBuilder ();
        String line;
        BufferedReader reader = null;

        try {
            /**
             * Open input stream
             */
            reader = new BufferedReader (new InputStreamReader
                                (activity.getResources ().getAssets ().open (filePath)));
            /**
             * Append lines to string builder
             */
            while ((line = reader.readLine ()) != null) {
                total.append (line).append ('\n');
            }
        } catch (Exception ex) {
            // On a read failure the text read so far is returned; a missing file gives an empty
            // string, which shows as a blank page.
            C.log (ex);
        } finally {
            /**
             * Close reader at the end
             */
            if (reader != null) {
                // Closing in finally releases the asset stream on both success and failure; a
                // failed close is only logged.
                try {
                    reader.close ();
                } catch (Exception ex) {
                    C.log (ex);
                }
            }
        }

        return total.toString ();
    }

}
