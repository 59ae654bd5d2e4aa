/*
 * Keeps one mutable chooser whose with… methods only store values. build() creates the list view,
 * its adapter and the AlertDialog and fills the first listing from mFolder, so withStartFile and
 * the other setters must come before it, and show() needs build() first. list() adds to mFiles and
 * to the adapter in step, so a tapped row's position finds its File.
 */
package com.obsez.android.lib.filechooser;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the file chooser library of this name, which no package registry serves. Only the
 * members the app calls: a dialog that lists the current folder's sub-folders (and "..") and its
 * files with the given extensions; a tap on a folder opens it, a tap on a file hands it to the
 * listener and closes the dialog.
 */
public class ChooserDialog {

    public interface Result {
        void onChoosePath(String path, File pathFile);
    }

    private static final String PARENT = "..";

    private Context mContext;
    private boolean mDirOnly;
    private boolean mAllowHidden;
    private List<String> mExtensions = new ArrayList<>();
    private File mFolder;
    private int mTitle;
    private int mOk;
    private int mCancel;
    private Result mResult;
    private AlertDialog mDialog;
    private final List<File> mFiles = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    public ChooserDialog with(Context context) {
        mContext = context;
        return this;
    }

    public ChooserDialog withFilter(boolean dirOnly, boolean allowHidden, String... extensions) {
        mDirOnly = dirOnly;
        mAllowHidden = allowHidden;
        mExtensions = Arrays.asList(extensions);
        return this;
    }

    public ChooserDialog withStartFile(String startFile) {
        mFolder = new File(startFile);
        return this;
    }

    public ChooserDialog withResources(int titleRes, int okRes, int cancelRes) {
        mTitle = titleRes;
        mOk = okRes;
        mCancel = cancelRes;
        return this;
    }

    public ChooserDialog withChosenListener(Result result) {
        mResult = result;
        return this;
    }

    public ChooserDialog build() {
        mAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1);
        ListView listView = new ListView(mContext);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = mFiles.get(position);
                if (file.isDirectory()) {
                    mFolder = file;
                    list();
                } else {
                    mDialog.dismiss();
                    mResult.onChoosePath(file.getAbsolutePath(), file);
                }
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setTitle(mTitle)
                .setView(listView)
                .setNegativeButton(mCancel, null);
        if (mDirOnly) {
            builder.setPositiveButton(mOk, (dialog, which) ->
                    mResult.onChoosePath(mFolder.getAbsolutePath(), mFolder));
        }
        mDialog = builder.create();
        list();
        return this;
    }

    public ChooserDialog show() {
        mDialog.show();
        return this;
    }

    private void list() {
        mFiles.clear();
        mAdapter.clear();
        File parent = mFolder.getParentFile();
        if (parent != null) {
            mFiles.add(parent);
            mAdapter.add(PARENT);
        }
        File[] children = mFolder.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if ((child.isHidden() && !mAllowHidden)
                        || !(child.isDirectory() || (!mDirOnly && hasExtension(child)))) {
                    continue;
                }
                mFiles.add(child);
                mAdapter.add(child.isDirectory() ? child.getName() + "/" : child.getName());
            }
        }
    }

    private boolean hasExtension(File file) {
        String name = file.getName().toLowerCase();
        for (String extension : mExtensions) {
            if (name.endsWith("." + extension.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
