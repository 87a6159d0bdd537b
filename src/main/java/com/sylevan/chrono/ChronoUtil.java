/*
 * Gives a Unity game on Android one shared object for platform calls: writing and reading the
 * clipboard, starting a background asset-bundle download, reading a bundled raw JSON resource, and
 * sending the app to the background. Instance() lazily builds that object around
 * UnityPlayer.currentActivity, and each method works through the stored activity. Clipboard,
 * download and finish calls are posted to the UI thread and return at once. A clipboard read
 * answers later through UnitySendMessage rather than a return value, while getCdnJson reads
 * synchronously on the calling thread.
 */
package com.sylevan.chrono;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class ChronoUtil
{
    /**
     * Stores the activity later used for UI-thread posting, its application context and its
     * resources.
     */
    public ChronoUtil(Activity currentActivity)
    {
        Log.i("JavaClass","Constructor called with currentActivity = " + currentActivity);
        mActivity = currentActivity;
    }

    /**
     * Built on the first call from whatever activity Unity reports at that moment; later calls
     * return the same object even if that activity has changed.
     */
    public static ChronoUtil Instance()
    {
        if(instance_ == null)
        {
            instance_ = new ChronoUtil(UnityPlayer.currentActivity);
        }
        return instance_;
    }

    @SuppressLint("NewApi")
    public void SetCopyBufferString(final String text)
    {
        // Clipboard service calls are made on the UI thread, so the text is captured in the final
        // parameter and written from the posted Runnable.
        mActivity.runOnUiThread(new Runnable() {
            public void run()
            {
               Context context = mActivity.getApplicationContext();
               // API 11 and later use the ClipData clipboard; older devices fall back to the
               // text-only clipboard in android.text.
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
               {
                   android.content.ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                   ClipData clip = android.content.ClipData.newPlainText(null,text);
                   clipboard.setPrimaryClip(clip);
               }
               else
               {
                   android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                   clipboard.setText(text);
               }
            }
        });
    }

    /**
     * Returns nothing: the text is delivered asynchronously to the Unity object "MoblieClipBoard"
     * through its SetText method, and no message is sent when the clipboard is empty or its first
     * item has no text.
     */
    @SuppressLint("NewApi")
    public void GetCopyBufferString()
    {
        mActivity.runOnUiThread(new Runnable() {
            public void run()
            {
               Context context = mActivity.getApplicationContext();
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
               {

                   android.content.ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                   ClipData clip = clipboard.getPrimaryClip();
                   // Only the first item of the primary clip is read; any further items are
                   // ignored.
                   if(clip != null && clip.getItemCount() > 0)
                   {
                       CharSequence clipText = clip.getItemAt(0).getText();
                       if(clipText != null)
                       {
                           UnityPlayer.UnitySendMessage("MoblieClipBoard", "SetText", clipText.toString());
                       }
                   }
               }
               else
               {
                   android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                   CharSequence clipText = clipboard.getText();
                   if(clipText != null)
                   {
                       UnityPlayer.UnitySendMessage("MoblieClipBoard", "SetText", clipText.toString());
                   }
               }
            }
        });
    }

    public void downloadAssetBundle(final String fromUrl, final String toPath, final int crc, final int sequenceNumber) {
        // The AsyncTask is created and started on the UI thread, its work runs off that thread,
        // and it reports back through Unity messages tagged with sequenceNumber.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                DownloadUnzipTask downloadUnzip = new DownloadUnzipTask(fromUrl, toPath, crc, sequenceNumber);
                downloadUnzip.execute();
            }
        });
    }

    public String getCdnJson() {
        // Stays empty when any caught error occurs, so callers get "" rather than null.
        String content = "";
        Resources resources = mActivity.getResources();
        // getIdentifier returns 0 when no raw resource named launch_context exists, which makes
        // openRawResource throw NotFoundException.
        int rawResourceId = resources.getIdentifier("launch_context", "raw", mActivity.getPackageName());
        
        InputStream in = null;
        Scanner scanner = null;
        try {
            in = resources.openRawResource(rawResourceId);
            scanner = new Scanner(in, "utf-8");
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token; an empty resource makes next() throw NoSuchElementException.
            scanner.useDelimiter("\\A");
            content += scanner.next();
        } catch (Resources.NotFoundException e) {
            Log.e("ChronoBlade", "Mobile CDN is missing!", e);
        } catch (IllegalArgumentException e) {
            Log.e("ChronoBlade", "UTF-8 is unsupported!", e);
        } catch (NoSuchElementException e) {
            Log.e("ChronoBlade", "File is corrupt or has an unexpected encoding", e);
        } finally {
            // Closing the Scanner also closes the stream it wraps, so the stream is closed
            // directly only when the Scanner was never created.
            if (scanner != null) {
                scanner.close();
            } else if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e("ChronoBlade", "Exception while disposing raw resource stream", e);
                }
            }
        }
        return content;
    }
    
	public void finish()
	{
	    mActivity.runOnUiThread(new Runnable()
		{
			public void run() {
                // Moves the whole task behind other apps instead of calling finish(), so this call
                // does not destroy the activity.
                mActivity.moveTaskToBack(true);
            }
		});
	}

    /**
     * Null until the first Instance() call sets it.
     */
    static ChronoUtil instance_;
    private Activity mActivity;
}
