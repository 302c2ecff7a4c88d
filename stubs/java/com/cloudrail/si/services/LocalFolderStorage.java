/* Stand-in for the cloud storage services of CloudRail SI (Google Drive, Dropbox, OneDrive, Box),
   whose clouds can't be reached here: the served CloudStorage interface, kept in a local folder. */
package com.cloudrail.si.services;

import android.content.Context;

import com.cloudrail.si.interfaces.CloudStorage;
import com.cloudrail.si.types.CloudMetaData;
import com.cloudrail.si.types.SpaceAllocation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * One account of one service is one folder, "cloud/<service>" under the app's files folder.
 * Paths are the cloud paths ("/folder/name"). Login and logout only open and close the session.
 * The members the app does not call throw UnsupportedOperationException.
 */
public class LocalFolderStorage implements CloudStorage {

    private final File root;
    private final String service;
    private boolean loggedIn;

    public LocalFolderStorage(Context context, String service) {
        this.root = new File(new File(context.getFilesDir(), "cloud"), service);
        this.service = service;
    }

    private File file(String path) {
        if (path == null || !path.startsWith("/")) {
            throw new IllegalArgumentException("Path must start with '/': " + path);
        }
        checkSession();
        return new File(root, path.substring(1));
    }

    private void checkSession() {
        if (!loggedIn) {
            throw new IllegalStateException("Not logged in to " + service);
        }
    }

    @Override
    public void login() {
        root.mkdirs();
        loggedIn = true;
    }

    @Override
    public void logout() {
        loggedIn = false;
    }

    @Override
    public String saveAsString() {
        return loggedIn ? "{\"loggedIn\":true}" : "{}";
    }

    @Override
    public void loadAsString(String saved) {
        loggedIn = saved != null && saved.contains("\"loggedIn\":true");
    }

    @Override
    public String getUserLogin() {
        checkSession();
        return service + "@localhost";
    }

    @Override
    public boolean exists(String path) {
        return file(path).exists();
    }

    @Override
    public void createFolder(String path) {
        file(path).mkdirs();
    }

    @Override
    public InputStream download(String path) {
        try {
            return new FileInputStream(file(path));
        } catch (IOException e) {
            throw new IllegalArgumentException("No file at " + path, e);
        }
    }

    @Override
    public void upload(String path, InputStream stream, long size, boolean overwrite) {
        File target = file(path);
        if (target.exists() && !overwrite) {
            throw new IllegalArgumentException("A file already exists at " + path);
        }
        target.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new RuntimeException("Upload of " + path + " failed", e);
        }
    }

    @Override
    public void delete(String path) {
        File target = file(path);
        if (!target.delete()) {
            throw new IllegalArgumentException("No file at " + path);
        }
    }

    @Override
    public void uploadWithContentModifiedDate(String path, InputStream stream, long size, boolean overwrite, long modified) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void move(String from, String to) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(String from, String to) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CloudMetaData getMetadata(String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<CloudMetaData> getChildren(String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<CloudMetaData> getChildrenPage(String path, long offset, long limit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getUserName() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String createShareLink(String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SpaceAllocation getAllocation() {
        throw new UnsupportedOperationException();
    }

    @Override
    public InputStream getThumbnail(String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<CloudMetaData> search(String query) {
        throw new UnsupportedOperationException();
    }
}
