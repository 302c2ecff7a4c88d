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
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * One account of one service is one folder, "cloud/<service>" under the app's files folder.
 * Paths are the cloud paths ("/folder/name"). Login and logout only set the session flag.
 */
public class LocalFolderStorage implements CloudStorage {

    private final File root;
    private final String service;
    private boolean loggedIn;

    public LocalFolderStorage(Context context, String service) {
        this(new File(new File(context.getFilesDir(), "cloud"), service), service);
    }

    public LocalFolderStorage(File root, String service) {
        this.root = root;
        this.service = service;
    }

    private File file(String path) {
        if (path == null || !path.startsWith("/")) {
            throw new IllegalArgumentException("Path must start with '/': " + path);
        }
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
    public InputStream download(String path) {
        checkSession();
        try {
            return new FileInputStream(file(path));
        } catch (IOException e) {
            throw new IllegalArgumentException("No file at " + path, e);
        }
    }

    @Override
    public void upload(String path, InputStream stream, long size, boolean overwrite) {
        checkSession();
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
    public void uploadWithContentModifiedDate(String path, InputStream stream, long size, boolean overwrite, long modified) {
        upload(path, stream, size, overwrite);
        file(path).setLastModified(modified);
    }

    @Override
    public void move(String from, String to) {
        checkSession();
        try {
            file(to).getParentFile().mkdirs();
            Files.move(file(from).toPath(), file(to).toPath());
        } catch (IOException e) {
            throw new RuntimeException("Move of " + from + " failed", e);
        }
    }

    @Override
    public void delete(String path) {
        checkSession();
        File target = file(path);
        if (!target.exists()) {
            throw new IllegalArgumentException("No file at " + path);
        }
        deleteTree(target);
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        f.delete();
    }

    @Override
    public void copy(String from, String to) {
        checkSession();
        try {
            file(to).getParentFile().mkdirs();
            Files.copy(file(from).toPath(), file(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException("Copy of " + from + " failed", e);
        }
    }

    @Override
    public void createFolder(String path) {
        checkSession();
        file(path).mkdirs();
    }

    @Override
    public CloudMetaData getMetadata(String path) {
        checkSession();
        File f = file(path);
        if (!f.exists()) {
            throw new IllegalArgumentException("No file at " + path);
        }
        return metaData(path, f);
    }

    private static CloudMetaData metaData(String path, File f) {
        CloudMetaData data = new CloudMetaData();
        data.setPath(path);
        data.setName(f.getName());
        data.setSize((int) f.length());
        data.setFolder(f.isDirectory());
        data.setModifiedAt(f.lastModified());
        return data;
    }

    @Override
    public List<CloudMetaData> getChildren(String path) {
        checkSession();
        List<CloudMetaData> result = new ArrayList<>();
        File[] children = file(path).listFiles();
        if (children != null) {
            String prefix = path.endsWith("/") ? path : path + "/";
            for (File child : children) {
                result.add(metaData(prefix + child.getName(), child));
            }
        }
        return result;
    }

    @Override
    public List<CloudMetaData> getChildrenPage(String path, long offset, long limit) {
        List<CloudMetaData> all = getChildren(path);
        int from = (int) Math.min(offset, all.size());
        int to = (int) Math.min(offset + limit, all.size());
        return new ArrayList<>(all.subList(from, to));
    }

    @Override
    public String getUserLogin() {
        checkSession();
        return service + "@localhost";
    }

    @Override
    public String getUserName() {
        checkSession();
        return service;
    }

    @Override
    public String createShareLink(String path) {
        checkSession();
        return file(path).toURI().toString();
    }

    @Override
    public SpaceAllocation getAllocation() {
        checkSession();
        SpaceAllocation allocation = new SpaceAllocation();
        allocation.setTotal(root.getTotalSpace());
        allocation.setUsed(root.getTotalSpace() - root.getUsableSpace());
        return allocation;
    }

    @Override
    public boolean exists(String path) {
        checkSession();
        return file(path).exists();
    }

    @Override
    public InputStream getThumbnail(String path) {
        return download(path);
    }

    @Override
    public List<CloudMetaData> search(String query) {
        checkSession();
        List<CloudMetaData> result = new ArrayList<>();
        collect(root, "", query.toLowerCase(), result);
        return result;
    }

    private static void collect(File dir, String path, String query, List<CloudMetaData> result) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String childPath = path + "/" + child.getName();
            if (child.getName().toLowerCase().contains(query)) {
                result.add(metaData(childPath, child));
            }
            collect(child, childPath, query, result);
        }
    }
}
