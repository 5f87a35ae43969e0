/*
 * Copies the files of the app's "audiosync" asset folder into an "assets" directory on external
 * storage when constructed, so startSync can load the content elements, config.json and
 * license.lic from there. startSync builds a local continuous identifier fed by the microphone and
 * registers this object for the parsed results; stopSync stops and releases it. Each
 * identification is turned into a whole-second timecode and broadcast locally as "timecode", the
 * same action and "value" extra that iLivedEventHandler listens for, and the first one also
 * broadcasts a "syncStatus" of "Synced".
 */
package com.velvorix.iLived.Model;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ellenia.syncnowafp.AfpSyncIdentifierListener;
import com.ellenia.syncnowafp.example.android.LicenseReader;
import com.ellenia.syncnowafp.example.android.MainIdentificationListener;
import com.ellenia.syncnowafp.util.Asset;
import com.ellenia.syncnowafp.util.AudioProducer;
import com.ellenia.syncnowafp.util.ContentElementLoader;
import com.ellenia.syncnowafp.util.ContinuousIdentifier;
import com.ellenia.syncnowafp.util.IdentificationMode;
import com.ellenia.syncnowafp.util.IdentificationResultParser;
import com.ellenia.syncnowafp.util.IdentifierListener;
import com.ellenia.syncnowafp.util.android.MicrophoneAudioProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class iLivedSyncHandler implements IdentificationResultParser.IdentificationErrorListener, IdentificationResultParser.IdentificationUpdateListener {

    private static final String TAG = "iLivedSyncHandler";

    private Context context = null;

    private ContinuousIdentifier identifier = null;

    /**
     * Set on the first identification and never reset, so "Synced" is broadcast once per handler,
     * even across stopSync and startSync.
     */
    private boolean isSyncAchieved = false;

    public iLivedSyncHandler(Context context) {
        this.context = context;

        copyAssets();
    }

    public void startSync() throws Exception{

        // Load the local assets
        String app_path = Environment.getExternalStorageDirectory() + File.separator + "assets" + File.separator;
        // This is the directory copyAssets writes to, so files copied from the audiosync assets
        // are found here.
        Iterable<Asset> assets = ContentElementLoader.LoadFromFile(app_path, app_path + "config.json");

        // Create audio provider (microphone)
        AudioProducer audio_provider = new MicrophoneAudioProvider();

        // Read the license used by the audio identifier
        String license = LicenseReader.read(app_path + "license.lic");

        // Parse the results of audio identifiers
        IdentificationResultParser parser = new IdentificationResultParser();
        // The casts select the addListener overload for each listener interface, since this class
        // implements both.
        parser.addListener((IdentificationResultParser.IdentificationErrorListener)this);
        parser.addListener((IdentificationResultParser.IdentificationUpdateListener)this);

        // Create a listener for the audio identification
        IdentifierListener identification_listener = new MainIdentificationListener(parser);

        // Create a local audio identifier
        identifier = ContinuousIdentifier.CreateLocal(identification_listener, audio_provider, license, context);

        // Ingest the assets
        identifier.ingest(assets);

        // Start the audio identifier
        identifier.start();
    }

    /**
     * The identifier is stopped before it is disposed, then cleared so a repeated call does
     * nothing.
     */
    public void stopSync() throws Exception{
        if (identifier != null) {
            identifier.stop();
            identifier.dispose();
            identifier = null;
        }
    }

    private void copyAssets() {
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            files = assetManager.list("audiosync");
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }
        for(String filename : files) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open("audiosync" + File.separator + filename);

                // mkdir creates only this last directory level under external storage.
                File outFileDir = new File(Environment.getExternalStorageDirectory() + File.separator + "assets");
                if (!outFileDir.exists()) {
                    outFileDir.mkdir();
                }

                Log.e("tag", "Copying to path " + outFileDir.getAbsolutePath());

                File outFile = new File(outFileDir, filename);

                // A file with the same name is overwritten on each construction.
                out = new FileOutputStream(outFile);
                copyFile(in, out);
                // Streams are nulled after closing so the finally block does not close them again.
                in.close();
                in = null;
                out.flush();
                out.close();
                out = null;
            } catch(IOException e) {
                Log.e("tag", "Failed to copy asset file: " + filename, e);
            } finally {
                // Streams left open by a failed copy are closed here.
                try {
                    if (in != null) in.close();
                    if (out != null) out.close();
                } catch(IOException ignored) {
                }
            }
        }
    }

    /**
     * Only the count returned by each read is written, since the last chunk can be shorter than
     * 1024 bytes.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Identification errors are received but ignored.
     */
    @Override
    public void onError(List<AfpSyncIdentifierListener.Ident> list) {

    }

    @Override
    public void onNewIdentifications(Map<IdentificationMode, AfpSyncIdentifierListener.Ident> map) {
        // Every entry, one per identification mode, sends its own timecode broadcast, so a map
        // holding two modes sends two.
        Iterator<Map.Entry<IdentificationMode, AfpSyncIdentifierListener.Ident>> iterator = map.entrySet().iterator();
        long position = 0;
        while (iterator.hasNext()) {
            Map.Entry<IdentificationMode, AfpSyncIdentifierListener.Ident> pair = iterator.next();
            position = pair.getValue().presentationTimeStamp;
            // The timestamp is integer-divided by 1000 and then 6 is added: 125400 gives 125 + 6 =
            // 131, which iLivedEventHandler compares with its whole-second event keys.
            int currentTimecode = (int) (position / 1000 + 6);

            // The sync status goes out before the first timecode broadcast.
            if (!isSyncAchieved) {
                // Triggered the first time only
                isSyncAchieved = true;

                Intent intent = new Intent("syncStatus");
                intent.putExtra("status", "Synced");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            Intent intent = new Intent("timecode");
            intent.putExtra("value", currentTimecode);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
