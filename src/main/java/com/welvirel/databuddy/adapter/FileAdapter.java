/*
 * Shows a remote FTP folder listing as rows and lets the user move through it. Tapping a folder
 * fetches its listing on a new thread through SingletonFTP and appends the folder to currentPath.
 * Tapping a file downloads it into Downloads/DataBuddy, and goToParent trims the last path segment
 * and reloads. Worker threads never touch the list directly: setFiles posts the swap to the
 * main-thread handler, which also shows toasts and updates ConnectActivity.pathText.
 */
package com.welvirel.databuddy.adapter;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.databuddy.ConnectActivity;
import com.welvirel.databuddy.R;
import com.welvirel.databuddy.ftp.SingletonFTP;
import com.welvirel.databuddy.model.BuddyFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> {
    private static final String TAG = "FileAdapter";
    private List<BuddyFile> files;
    private Context context;
    private Handler handler;
    private Runnable waitingUIJob;
    /**
     * Remote path of the folder on screen, empty for the root and otherwise ending in a slash,
     * e.g. docs/photos/; it is prefixed to entry names when listing or downloading.
     */
    private String currentPath = "";

    public String getCurrentPath() {
        return currentPath;
    }

    public FileAdapter(Context context) {
        this.context = context;
        handler = new Handler(context.getMainLooper());
        files = new ArrayList<>();
    }

    /**
     * Appends one row and notifies only that position; unlike setFiles it does not post to the
     * handler, so it must be called on the main thread.
     */
    public void addToFiles(BuddyFile file){
        if(files == null)
            files = new ArrayList<>();
        files.add(file);
        notifyItemInserted(files.size() -1);

    }

    /**
     * Callable from any thread: the list reference and notifyDataSetChanged are applied later on
     * the main thread, and the given list is held rather than copied.
     */
    public void setFiles(List<BuddyFile> files) {
        waitingUIJob = new Runnable() {
            @Override
            public void run() {
                FileAdapter.this.files = files;
                notifyDataSetChanged();
            }
        };
        handler.post(waitingUIJob);
    }

    public List<BuddyFile> getFiles() {
        return files;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.buddy_file_viewholder, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The click listener captures this row's entry, so a recycled holder is rebound with the
        // new entry each time.
        var file = files.get(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(file.isDirectory)
                    getIntoFolder(file);
                else
                    downloadFile(file);
            }
        });
        holder.fileName.setText(file.name);
        holder.fileSize.setText(String.valueOf(file.size));
        if (file.isDirectory)
            holder.icon.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_folder_24));
        else
            holder.icon.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_insert_drive_file_24));


    }

    /**
     * Runs the FTP transfer off the main thread. The target name is resolved against
     * Downloads/DataBuddy and rejected unless its canonical path stays inside that folder; a name
     * such as ../x fails with an IOException whose message is toasted.
     */
    private void downloadFile(BuddyFile file) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                var from = currentPath + file.name;
                var to = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/DataBuddy/";
                try {
                    File base = new File(to);
                    File target = new File(base, file.name);
                    if (!target.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator))
                        throw new IOException("Invalid file name: " + file.name);
                    SingletonFTP.downloadFile(from, to, file.name);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getString(R.string.download_successful) + to, Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.post(() -> Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show());
                }

            }
        }).start();

    }

    private void getIntoFolder(BuddyFile file) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The listing is fetched before currentPath changes, so on an IOException both
                    // the path and the list on screen stay as they were.
                    setFiles(SingletonFTP.getList(currentPath + file.file.getName()));
                    currentPath += file.name + "/";
                    handler.post(() -> ConnectActivity.pathText.setText(currentPath));
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }).start();

    }

    /**
     * Drops the last segment: docs/photos/ splits into docs and photos and becomes docs/, while
     * docs/ becomes empty. An empty path splits into one empty element and stays empty. The path
     * text updates at once and the listing on a worker thread.
     */
    public void goToParent() {
        String[] path = currentPath.split("/");
        currentPath = "";
        for(int i =0 ; i < path.length - 1 ; i++){
            currentPath += path[i] + "/";
        }
        ConnectActivity.pathText.setText(currentPath);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    setFiles(SingletonFTP.getList(currentPath));
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }).start();

        Log.d(TAG, currentPath);

    }

    @Override
    public int getItemCount() {
        return files.size();
    }


    /**
     * Caches the row's name, size and icon views so binding does not search the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView fileName;
        private final TextView fileSize;
        private final ImageView icon;


        public ViewHolder(View itemView) {
            super(itemView);
            fileName = itemView.findViewById(R.id.file_name);
            fileSize = itemView.findViewById(R.id.file_size);
            icon = itemView.findViewById(R.id.icon);

        }
    }


}
