/*
 * Shows a non-cancelable-by-touch upgrade dialog whose OK button starts a background thread that
 * downloads an APK, from a URL built from the VersionInfo id, into external storage. The thread
 * reports total size, progress and completion to a Handler through message codes 1, 2 and 3, and
 * that Handler updates the views. The cancel button has two roles. Before the completion message
 * it clears the volatile downloading flag, which stops the copy loop. After the completion message
 * it opens the downloaded file with the package installer. Either way it dismisses the dialog.
 */
package com.daldedex.jscale.upgrade;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daldedex.jscale.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class UpgradeDialog extends Dialog implements View.OnClickListener
{
    private ProgressBar progressBar;
    private TextView titleView;
    private TextView contentView;
    private Button okButton;
    private Button cancelButton;
    private Context context;

    /**
     * Set only by handler message 3 and read in onClick, where it decides whether cancel installs
     * the file or aborts the download.
     */
    private boolean installReady = false;
    /**
     * Volatile because onClick writes it on the UI side while the download thread reads it after
     * every chunk.
     */
    private volatile boolean downloading = true;

    /**
     * Stays null until startDownload; onClick reads its file only once installReady is true, which
     * requires this thread to have run.
     */
    private DownloadThread downloadThread;

    private final VersionInfo versionInfo;

    // 1: total size known, 2: progress update, 3: download complete
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The Handler is created without a Looper argument, so it is bound to the thread that
            // builds the dialog, and these view updates happen there.
            switch (msg.what) {
                case 1:
                    progressBar.setMax(msg.arg1);
                    break;
                case 2:
                    progressBar.setProgress(msg.arg1);
                    break;
                case 3:
                    // Relabels the cancel button so the user's next press takes the install branch
                    // in onClick.
                    progressBar.setProgress(msg.arg1);
                    cancelButton.setText(getContext().getString(R.string.install_now));
                    installReady = true;
                    break;
            }
        }
    };

    public UpgradeDialog(Context context,VersionInfo upgrade) {
        super(context, R.style.dialog_style);

        versionInfo = upgrade;
        setupViews(context);
    }

    private void setupViews(Context context) {
        this.context = context;
        setContentView(R.layout.dialog_upgrade);

        progressBar = findViewById(R.id.dialog_download_progress);

        titleView = findViewById(R.id.dialog_title);
        titleView.setText(String.format(
                context.getString(R.string.discover_new_version_str),""));

        contentView = findViewById(R.id.dialog_content);
        contentView.setText("");

        okButton = findViewById(R.id.btn_ok);
        okButton.setOnClickListener(this);

        cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);

        // Touching outside the dialog cannot close it, so the download is stopped only through the
        // cancel button.
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.btn_ok:
                startDownload();
                break;

            case R.id.btn_cancel:
                // With a known size of 5,000,000 bytes, cancelling after 3,000,000 bytes makes the
                // loop break after its current chunk, and because the totals differ no completion
                // message follows.
                if(installReady) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The file points into external storage under the timestamped name chosen when
                    // the thread was created.
                    intent.setDataAndType(Uri.fromFile(downloadThread.getFile()),
                            "application/vnd.android.package-archive");
                    context.startActivity(intent);
                } else {
                    downloading = false;
                }
                dismiss();
                break;
        }
    }

    /**
     * The guid fills the single positional slot %1$s at the end of the path.
     */
    private String buildUpgradeUrl(String guid){
        String urlPattern = "http://appservice.upgrade.example/api/upgrade/version/%1$s";

        return String.format(urlPattern,guid);
    }

    private void startDownload() {
        // Hiding OK keeps a second press from starting another download thread.
        okButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        downloadThread = new DownloadThread(buildUpgradeUrl(versionInfo.getId()));
        downloadThread.start();
    }

    private class DownloadThread extends Thread
    {
        /**
         * Comes from Content-Length, which HttpURLConnection reports as -1 when the server does
         * not send it.
         */
        private int fileSize;
        private File file;
        private String url;
        private String fileName;

        public DownloadThread(String url){
            this.url = url;
            // The name is fixed once per thread as "scaleapp" plus the current epoch milliseconds
            // plus ".apk", so repeated downloads do not overwrite each other.
            fileName = generateFileName();
        }

        private String generateFileName()
        {
            return "scaleapp"+ new Date().getTime() + ".apk";
        }

        public File getFile(){
            return file;
        }

        @Override
        public void run() {
            HttpURLConnection urlConn = null;
            try {
                URL httpUrl = new URL(url);
                urlConn = (HttpURLConnection) httpUrl.openConnection();
                // Any non-200 response sends no messages and creates no file, so the dialog keeps
                // showing an empty progress bar.
                if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    fileSize = urlConn.getContentLength();
                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1 = fileSize;
                    handler.sendMessage(msg);

                    BufferedInputStream bis = new BufferedInputStream(urlConn.getInputStream());

                    file = new File(buildFilePath());
                    // Mode "rw" creates the file if it is absent, and writing starts at offset 0.
                    RandomAccessFile raf = new RandomAccessFile(file, "rw");
                    copyStream(bis, raf);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (urlConn != null) {
                        urlConn.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private String buildFilePath(){
            return Environment.getExternalStorageDirectory() + File.separator  + fileName;
        }

        public void copyStream(InputStream inputStream, RandomAccessFile raf) {
            BufferedInputStream bis = null;
            try {
                byte[] buff = new byte[8192];

                long start = System.currentTimeMillis();
                long elapsed = 0;

                int readSize;
                int totalSize = 0;
                bis = new BufferedInputStream(inputStream, 8192);
                while ((readSize = bis.read(buff, 0, 8192)) != -1) {
                    raf.write(buff,0,readSize);
                    totalSize += readSize;

                    // The elapsed time is measured after this check, so a progress message goes
                    // out on the first chunk that follows more than 2000 ms of copying. Resetting
                    // start then spaces the messages about two seconds apart.
                    if(elapsed > 2000){
                        Message msg = new Message();
                        msg.what = 2;
                        msg.arg1 = totalSize;
                        handler.sendMessage(msg);

                        start = System.currentTimeMillis();
                    }
                    elapsed = System.currentTimeMillis() - start;

                    // Checked only after a chunk has been written, so a cancel leaves a partial
                    // file on disk.
                    if(!downloading)break;
                }

                // Completion needs the byte count to match Content-Length exactly, or the length
                // to be unknown and the download not cancelled. An exception jumps past this
                // check, so no completion message is sent.
                if(fileSize == totalSize || (fileSize < 0 && downloading)){
                    Message msg = new Message();
                    msg.what = 3;
                    msg.arg1 = totalSize;
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Closes the file and both stream layers, whatever the outcome of the copy.
                    raf.close();
                    if (inputStream != null)
                        inputStream.close();
                    if (bis != null) {
                        bis.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
