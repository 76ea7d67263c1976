/*
 * Shows each file of one map item as a row whose button either downloads the file or opens it in
 * another app. Each row is bound by position from map.getNamesPack(). A preference key of the form
 * id + "_" + name + "_saved" marks a finished download, and onBindViewHolder checks that key
 * against the file under filedir to choose between download and install state. A download click
 * starts a DownloadFileFromURL task, which reads the whole response into memory on a worker
 * thread, writes it under filedir, and then sets the key and switches the row to install state.
 * Install clicks increment "COUNT_INSTALL", which download clicks read to decide whether to show
 * the rate dialog first.
 */
package com.solritix.guns.mods.adapter;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.solritix.guns.mods.R;
import com.solritix.guns.mods.activity.ModOrMapDetailActivity;
import com.solritix.guns.mods.items.MapItem;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class LoadingAdapter extends RecyclerView.Adapter<LoadingAdapter.ViewHolder> {
    Context mContext;
    MapItem map;
    /**
     * Static, so every instance and every task shares one value, and each constructor overwrites
     * it; the form is external storage root + "/" + package name + "/maps".
     */
    public static String filedir;
    ModOrMapDetailActivity detailActivity;

    public LoadingAdapter(Context context, MapItem map) {
        mContext = context;
        this.map = map;
        filedir = Environment.getExternalStorageDirectory().toString() + "/" + mContext.getPackageName() + "/maps";
        // The cast throws ClassCastException unless the context is a ModOrMapDetailActivity, so
        // the adapter can only be built from that activity.
        detailActivity = (ModOrMapDetailActivity) mContext;
    }

    @Override
    public LoadingAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_download, viewGroup, false);
        return new LoadingAdapter.ViewHolder(view);
    }

    /**
     * Drops any query string, takes the text after the last dot, and cuts it at the first '%' or
     * '/', then lowercases it; for example "pack.ZIP?v=2" becomes "pack.ZIP", then "ZIP", then
     * "zip". Returns null when no dot remains.
     */
    private String fileExt(String url) {
        if (url.indexOf("?") > -1) {
            url = url.substring(0, url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf(".") + 1);
            if (ext.indexOf("%") > -1) {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.indexOf("/") > -1) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            return ext.toLowerCase();
        }
    }

    /**
     * Caches the views of one item_download row so binding doesn't look them up again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout btnDownload;
        TextView tvDownload;
        ImageView ivDownload;
        TextView tvFileName;

        ViewHolder(View view) {
            super(view);
            btnDownload = view.findViewById(R.id.btnDownload);
            tvDownload = view.findViewById(R.id.tvDownload);
            ivDownload = view.findViewById(R.id.ivDownload);
            tvFileName = view.findViewById(R.id.tvFileName);
        }
    }

    @Override
    public void onBindViewHolder(final LoadingAdapter.ViewHolder viewHolder, int i) {
        // Row i shows the i-th pack name, and getItemCount uses the length of the same array.
        viewHolder.tvFileName.setText(map.getNamesPack()[i]);
        // A recycled holder may still show the install state of another file
        viewHolder.btnDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.detail_download_button));
        viewHolder.ivDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.download_icon));
        viewHolder.tvDownload.setText(R.string.download);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // With id 7 and name "a.zip" the key is "7_a.zip_saved"; 1 means a download finished
        // earlier, and a missing key reads as 0.
        if (prefs.getInt(map.getId() + "_" + map.getNamesPack()[i] + "_saved", 0) == 1) {
            File f = new File(filedir + "/" + map.getNamesPack()[i]);
            // The file was removed after the flag was set, so the flag is cleared and the row
            // keeps the download look set above.
            if (!f.exists()) {
                prefs.edit().putInt(map.getId() + "_" + map.getNamesPack()[i] + "_saved", 0).apply();
                viewHolder.btnDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                        // A nonzero count means at least one install click has happened, so the
                        // rate dialog is shown before the download starts.
                        int count = prefs.getInt("COUNT_INSTALL", 0);
                        if (count > 0) {
                            detailActivity.createRateAppDialog();
                        }
                        // The name is read with getAdapterPosition at click time rather than the
                        // bound index i, so it follows the holder's current position.
                        new DownloadFileFromURL(viewHolder).execute("http://" + mContext.getString(R.string.ip_server) + "/ftp/addons/" + map.getId() + "/" + map.getNamesPack()[viewHolder.getAdapterPosition()]);
                    }
                });
            } else {
                // Saved and present on disk, so the row switches to install state.
                viewHolder.btnDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.detail_install_button));
                viewHolder.ivDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.install_icon));
                viewHolder.tvDownload.setText(R.string.install_button_text);
                viewHolder.btnDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                        int count = prefs.getInt("COUNT_INSTALL", 0);
                        // The counter is incremented before the package check, so clicks count
                        // even when no app can be launched.
                        count = count + 1;
                        prefs.edit().putInt("COUNT_INSTALL", count).apply();
                        PackageManager pm = mContext.getPackageManager();
                        try {
                            // Used only as a presence check: getPackageInfo throws
                            // NameNotFoundException when the fixed package is absent, which jumps
                            // to the toast at the end; info itself is never read.
                            PackageInfo info = pm.getPackageInfo("com.mojang.minecraftpe", PackageManager.GET_ACTIVITIES);
                            // The authority string must match a FileProvider declared by this app,
                            // and the file must lie under one of that provider's configured paths,
                            // or getUriForFile throws IllegalArgumentException.
                            Uri uri = FileProvider.getUriForFile(
                                    mContext, "com.solritix.guns.mods.share",
                                    new File(filedir + "/" + map.getNamesPack()[viewHolder.getAdapterPosition()]));
                            MimeTypeMap myMime = MimeTypeMap.getSingleton();
                            Intent newIntent = new Intent(Intent.ACTION_VIEW);
                            // The MIME type comes from the name's extension through fileExt, so
                            // the system can pick a viewer by type.
                            String mimeType = myMime.getMimeTypeFromExtension(
                                    fileExt(map.getNamesPack()[viewHolder.getAdapterPosition()]));
                            newIntent.setDataAndType(
                                    uri,
                                    mimeType);
                            // NEW_TASK lets the launch start in a new task, and the read grant
                            // lets the receiving app open the content URI.
                            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            try {
                                detailActivity.startActivity(newIntent);
                            } catch (ActivityNotFoundException anfe) {
                                Toast.makeText(mContext, mContext.getString(R.string.download_adapter_no_handler_for_this_type),
                                        Toast.LENGTH_LONG).show();
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            Toast.makeText(mContext, mContext.getString(R.string.download_adapter_minecraft_no_install), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } else {
            viewHolder.btnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    int count = prefs.getInt("COUNT_INSTALL", 0);
                    if (count > 0) {
                        detailActivity.createRateAppDialog();
                    }

                    new DownloadFileFromURL(viewHolder).execute("http://" + mContext.getString(R.string.ip_server) + "/ftp/addons/" + map.getId() + "/" + map.getNamesPack()[viewHolder.getAdapterPosition()]);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One row per pack name; the array is read on each call, not cached.
        return map.getNamesPack().length;
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker thread;
     * isDownloaded and errorType carry the outcome from the worker to onPostExecute, since the
     * returned String is always null.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        ViewHolder holder;
        boolean isDownloaded = false;
        /**
         * 1 after a FileNotFoundException; otherwise it keeps its default of 0, which
         * onPostExecute reports as a connection problem.
         */
        int errorType;
        File dir;
        int position;

        DownloadFileFromURL(ViewHolder viewHolder) {
            holder = viewHolder;
            // Captured once, so the file written and the key set refer to the row that was
            // clicked, even if positions change during the download.
            position = viewHolder.getAdapterPosition();
        }

        @Override
        protected void onPreExecute() {
            // The maps directory is created on the main thread before the worker tries to open a
            // file inside it.
            dir = new File(filedir);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // Only the label changes here; the icons stay as they were until onPostExecute.
            holder.tvDownload.setText(R.string.downloading_button_text);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            try {
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                // getContentLength returns -1 when the response has no Content-Length header,
                // which selects the read-to-end branch below.
                int lenghtOfFile = connection.getContentLength();
                InputStream is = url.openStream();
                byte[] buffer;
                try (DataInputStream dis = new DataInputStream(is)) {
                    if (lenghtOfFile < 0) {
                        // No Content-Length (e.g. a chunked answer): read up to the end of the stream
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] chunk = new byte[8192];
                        for (int read; (read = dis.read(chunk)) != -1; ) bytes.write(chunk, 0, read);
                        buffer = bytes.toByteArray();
                    } else {
                        // The whole file is held in memory; readFully throws EOFException, an
                        // IOException, if the stream ends before lenghtOfFile bytes, leaving
                        // isDownloaded false.
                        buffer = new byte[lenghtOfFile];
                        dis.readFully(buffer);
                    }
                }
                // FileOutputStream replaces any existing file of the same name; try-with-resources
                // closes it even when the write fails.
                try (DataOutputStream fos = new DataOutputStream(new FileOutputStream(filedir + "/" + map.getNamesPack()[position]))) {
                    fos.write(buffer);
                    fos.flush();
                }
                isDownloaded = true;
            } catch (FileNotFoundException e) {
                Log.e("Error: ", e.getMessage());
                errorType = 1;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                errorType = 0;
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(String file_url) {
            // Success puts the row into install state and records it, so a later rebind shows the
            // same state.
            if (isDownloaded) {
                holder.btnDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.detail_install_button));
                holder.ivDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.install_icon));
                holder.tvDownload.setText(R.string.install_button_text);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = prefs.edit();
                // Two flags are set: the per-file key checked in onBindViewHolder, and a per-map
                // key that this adapter never reads.
                editor.putInt(map.getId() + "_" + map.getNamesPack()[position] + "_saved", 1).apply();
                editor.putInt(map.getId() + "_saved", 1).apply();
                // Same install action as in onBindViewHolder, but it launches through mContext,
                // which the constructor cast to the detail activity.
                holder.btnDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                        int count = prefs.getInt("COUNT_INSTALL", 0);
                        count = count + 1;
                        prefs.edit().putInt("COUNT_INSTALL", count).apply();
                        PackageManager pm = mContext.getPackageManager();
                        try {
                            PackageInfo info = pm.getPackageInfo("com.mojang.minecraftpe", PackageManager.GET_ACTIVITIES);
                            Uri uri = FileProvider.getUriForFile(
                                    mContext, "com.solritix.guns.mods.share",
                                    new File(filedir + "/" + map.getNamesPack()[holder.getAdapterPosition()]));
                            MimeTypeMap myMime = MimeTypeMap.getSingleton();
                            Intent newIntent = new Intent(Intent.ACTION_VIEW);
                            String mimeType = myMime.getMimeTypeFromExtension(
                                    fileExt(map.getNamesPack()[holder.getAdapterPosition()]));
                            newIntent.setDataAndType(
                                    uri,
                                    mimeType);
                            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            try {
                                mContext.startActivity(newIntent);
                            } catch (ActivityNotFoundException anfe) {
                                Toast.makeText(mContext, mContext.getString(R.string.download_adapter_no_handler_for_this_type),
                                        Toast.LENGTH_LONG).show();
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            Toast.makeText(mContext, mContext.getString(R.string.download_adapter_minecraft_no_install), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                // On failure the row goes back to download state so the user can retry.
                holder.btnDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.detail_download_button));
                holder.ivDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.download_icon));
                holder.tvDownload.setText(R.string.download);
                if (errorType == 1) {
                    Toast.makeText(mContext,
                            mContext.getString(R.string.download_adapter_no_download), Toast.LENGTH_SHORT).show();
                    // The request is made if either storage permission is missing; when both are
                    // granted, only the toast is shown.
                    if ((ContextCompat.checkSelfPermission(mContext,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                            || (ContextCompat.checkSelfPermission(mContext,
                            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                        // requestPermissions exists only from API 23, so on older versions no
                        // request is made and no retry is set up.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            detailActivity.requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.READ_EXTERNAL_STORAGE},
                                    200);
                            // Retry the download once the permissions are granted
                            detailActivity.permissionListener = new ModOrMapDetailActivity.PermissionListener() {
                                @Override
                                public void permissionResPositive() {
                                    holder.btnDownload.callOnClick();
                                }
                            };
                        }
                    }
                } else {
                    // Reached when errorType is 0, meaning an IOException or a bad URL.
                    Toast.makeText(mContext,
                            mContext.getString(R.string.download_adapter_no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
