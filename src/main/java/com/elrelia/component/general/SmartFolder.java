/*
 * A virtual directory backed by the database: its id selects a list of folders, and listing merges
 * the files of each into one array. Rename and delete only call the database, and isVirtual,
 * isDirectory and isFile report a virtual directory. The path is the parent's string plus the
 * name, and it is used for getAbsolutePath and toString.
 */
package com.elrelia.component.general;

import android.content.Context;

import com.elrelia.component.persistence.Database;

import java.io.File;

public class SmartFolder extends ExtendedFile {
    private int folderId;
    private String name;
    private ExtendedFile parent;
    private Database database;

    public SmartFolder(int id, ExtendedFile parent, String name, Database db) {
        folderId = id;
        this.database = db;
        this.name = name;
        this.parent = parent;
    }

    private String getParent() {
        return parent.toString();
    }

    @Override
    public ExtendedFile getParentFile() {
        return parent;
    }

    @Override
    public boolean renameTo(ExtendedFile dest) {
        database.renameSmartFolder(folderId, dest.getName());
        return true;
    }

    @Override
    public ExtendedFile[] listFiles(Context context, boolean showSmartfolder) {
        ExtendedFile[] files = listFiles();
        if (showSmartfolder) files = addSmartFolders(context, files);
        return files;
    }

    @Override
    public boolean isVirtual() {
        return true;
    }

    @Override
    public boolean delete() {
        database.deleteSmartFolder(folderId);
        return true;
    }

    @Override
    public ExtendedFile[] listFiles() {
        // A null list from the database gives null. Folders whose listFiles returns null are
        // skipped, and if every folder yields null, the result is also null rather than an empty
        // array.
        ExtendedFile[] folders = database.getSmartFolderList(folderId);
        if (folders == null) return null;
        ExtendedFile[] list = null;

        int len = 0;
        for (int i = 0; i < folders.length; i++) {
            ExtendedFile[] files = folders[i].listFiles();
            if (files != null) {
                len = len + files.length;
                if (list == null) {
                    // The first non-null array is kept as it is. Each later one is merged into a
                    // new array sized by the running total len, so lists of 3 and 2 files give a
                    // 5-element array in folder order.
                    list = files;
                } else {
                    ExtendedFile[] newList = new ExtendedFile[len];
                    int x = 0;
                    for (int j = 0; j < list.length; j++) {
                        newList[x] = list[j];
                        x++;
                    }
                    for (int j = 0; j < files.length; j++) {
                        newList[x] = files[j];
                        x++;
                    }
                    list = newList;
                }
            }
        }
        return list;
    }

    @Override
    public boolean isDirectory() {
        return true;
    }

    @Override
    public boolean isFile() {
        return false;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAbsolutePath() {
        return toString();
    }

    @Override
    public String toString() {
        return parent.toString() + File.separator + name;
    }

    public int getFolderId() {
        return folderId;
    }

    /**
     * Builds a preference key from the id, for example "smartFolder_7" for id 7.
     */
    public String getPreferenceName() {
        return "smartFolder_" + folderId;
    }
}
