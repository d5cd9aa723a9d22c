/*
 * Receives contact and call log files and commands from a paired device over the Wearable Data
 * Layer and turns them into CommandData items on the shared CommandQueue, starting the command job
 * service for each. An incoming file moves through three steps: onChannelOpened records it as
 * receiving (status 0) and starts the transfer, onInputClosed or onChannelClosed marks it received
 * (status 1), and enqueueReceivedFiles passes finished files on. Two static maps, each locked on
 * itself, keep this state across service instances and threads. Call log files go out only as a
 * batch. Contact files go out in key order, each one waiting on any unfinished file ahead of it
 * for up to 10 seconds.
 */
package com.samsung.wear.contacts.sync.service;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.samsung.wear.contacts.sync.CommandQueue;
import com.samsung.wear.contacts.sync.WorkerManager;
import com.samsung.wear.contacts.sync.calllog2.AppContextHolder;
import com.samsung.wear.contacts.sync.calllog2.FileUtils;
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;
import com.samsung.wear.contacts.sync.calllog2.SyncPrefs;
import com.samsung.wear.contacts.sync.command.CommandData;
import com.samsung.wear.contacts.sync.message.Message;
import com.samsung.wear.contacts.sync.message.Transport;
import com.samsung.wear.contacts.sync.message.TransportFactory;
import com.samsung.wear.contacts.sync.provider.ProviderFactory;
import com.samsung.wear.contacts.sync.info.ByteCache;
import com.samsung.wear.contacts.sync.enums.SyncDataType;
import com.samsung.wear.contacts.sync.enums.SyncScope;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ContactWearableListenerService extends WearableListenerService {
    private static final String TAG = "ContactWearableListenerService";

    /**
     * Keyed by absolute local path. TreeMap iteration is in path order, which sets the order
     * contact files are enqueued in.
     */
    private static final Map<String, ReceivedFileInfo> receivedContactFiles = new TreeMap<>();
    /**
     * Path to status (0 receiving, 1 received) for files FileUtils classifies as LOGS.
     */
    private static final Map<String, Integer> receivedCallLogFiles = new TreeMap<>();
    /**
     * Starts true, so only the first onCreate in the process rescans leftover files and checks the
     * sync state; later service instances skip this.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(true);

    /**
     * The timestamp is set when a file starts receiving and refreshed when it is marked received.
     * It is read to time out contact files stuck in the receiving state.
     */
    private static class ReceivedFileInfo {
        private final Long timestampMillis;
        private final Integer status; // 0: receiving, 1: received

        private ReceivedFileInfo(Long timestampMillis, Integer status) {
            this.timestampMillis = timestampMillis;
            this.status = status;
        }
    }

    @Override
    public void onCreate() {
        SettingsFacade.debug(TAG, "onCreate");
        super.onCreate();
        // On first creation, files left in the files directory from an earlier run are queued
        // again before any new transfer is tracked.
        if (initialized.get()) {
            initialized.set(false);
            enqueueRemainingFiles();
            int state = ProviderFactory.create().getSyncState();
            // Only sync state 0 changes the stored state, setting it to 1; any other state is just
            // logged.
            if (state == 0) {
                SyncPrefs.INSTANCE.setWriteLogInitialSyncState(1);
            }
            SettingsFacade.info(TAG, "initial sync state: " + state);
        }
    }

    @Override
    public void onDestroy() {
        SettingsFacade.debug(TAG, "onDestroy");
        super.onDestroy();
        int state = ProviderFactory.create().getSyncState();
        // The stored state changes to 3 only when the provider reports state 4 and no command is
        // left waiting in the queue.
        if ((state == 4)
            && CommandQueue.instance.isEmpty()) {
            SyncPrefs.INSTANCE.setWriteLogInitialSyncState(3);
        }
    }

    @Override
    public void onChannelClosed(ChannelClient.Channel channel, int closeReason, int appSpecificErrorCode) {
        SettingsFacade.debug(TAG, "onChannelClosed: " + channel.toString());
        // Returns true only when the file was still tracked as receiving. Such a file is marked
        // received and flushed anyway, so a transfer that closed early cannot block the queue.
        if (tryBeginProcessing(getLocalFilePath(channel))) {
            SettingsFacade.warning(TAG, "receive failed file: " + getFileName(channel));
            enqueueReceivedFiles();
        }
    }

    @Override
    public void onChannelOpened(ChannelClient.Channel channel) {
        SettingsFacade.debug(TAG, "onChannelOpened: " + channel.toString());
        // Only channels under /contacts_mobile carry incoming files; other paths are ignored.
        if (channel.getPath().startsWith("/contacts_mobile")) {
            Uri uri = getLocalUri(channel);
            // A null uri means the name would resolve outside the files directory, so the file is
            // neither tracked nor received.
            if (uri == null) {
                SettingsFacade.error(TAG, "not support path! " + channel.getPath());
                return;
            }
            // The file is tracked as receiving before the transfer starts, so a later close event
            // always finds its entry.
            trackReceivedFile(uri.getPath());
            receiveFile(channel, uri);
        }
    }

    @Override
    public void onInputClosed(ChannelClient.Channel channel, int closeReason, int appSpecificErrorCode) {
        super.onInputClosed(channel, closeReason, appSpecificErrorCode);

        String fileName = getFileName(channel);
        SettingsFacade.info(TAG, "### receiving file is completed! " + fileName);

        // An empty name means the path is just the prefix. It would resolve to the files directory
        // itself, so there is no file to mark or announce.
        if (fileName.isEmpty()) {
            SettingsFacade.error(TAG, "no filename");
            return;
        }

        // The status is set to received before the flush, so this file can be enqueued in the same
        // pass.
        markFileReceived(getLocalFilePath(channel));
        enqueueReceivedFiles();

        // The peer is told which file arrived by an asynchronous "receiving-file-completed-ind"
        // message that carries the bare file name.
        Transport t = TransportFactory.create();
        Message m = new Message("receiving-file-completed-ind", 1L, SyncScope.ALL);
        m.setValue(fileName);
        t.sendAsync(m);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        SettingsFacade.infoIfSecLevel(TAG, "onMessageReceived: " + new String(messageEvent.getData())
            + " FROM :" + messageEvent.getSourceNodeId());

        // Each message becomes a command holding only the raw payload bytes; decoding is left to
        // whatever handles the queue.
        CommandData item = new CommandData();
        item.message = messageEvent.getData();

        CommandQueue.instance.enqueue(item);
        WorkerManager.startCommandJobService();
    }

    @Override
    public void onOutputClosed(ChannelClient.Channel channel, int closeReason, int appSpecificErrorCode) {
        super.onOutputClosed(channel, closeReason, appSpecificErrorCode);
        SettingsFacade.debug(TAG, "sending file is completed! " + channel.getPath());
        // Sent files use the /contacts_watch prefix; closing any other output channel does nothing
        // here.
        if (!channel.getPath().startsWith("/contacts_watch")) {
            SettingsFacade.warning(TAG, "not support path! " + channel.getPath());
            return;
        }

        // Maps /contacts_watch/x to <filesDir>/upload/x, the local copy that was sent, so it can
        // be removed now that sending is done.
        String localFilePath = channel.getPath().replace("/contacts_watch",
            AppContextHolder.getContext().getFilesDir().getAbsolutePath() + "/upload");
        File fileToRemove = new File(localFilePath);
        File uploadFolder = new File(AppContextHolder.getContext().getFilesDir().getAbsolutePath() + "/upload");
        // The canonical path check keeps the delete inside the upload folder even if the channel
        // path contains "..".
        if (!isInsideDirectory(uploadFolder, fileToRemove)) {
            SettingsFacade.warning(TAG, "not support path! " + channel.getPath());
        } else if (fileToRemove.exists()) {
            boolean result = fileToRemove.delete();
            SettingsFacade.debug(TAG, "file delete result: " + result);
        }

        // The channel is closed whether or not the file was deleted. The result is only logged.
        ChannelClient channelClient = Wearable.getChannelClient(this.getApplicationContext());
        Task<Void> closeTask = channelClient.close(channel);
        closeTask.addOnSuccessListener((OnSuccessListener<Void>) unused ->
            SettingsFacade.info(TAG, "channel close successfully: " + channel))
            .addOnFailureListener((Exception e) ->
                SettingsFacade.error(TAG, "channel close failed! " + e))
            .addOnCanceledListener(() ->
                SettingsFacade.error(TAG, "channel close canceled"));
    }

    // Total stat of received files.
    // 1. If no call log file is still being received (0)
    //  - enqueue the received call log files (1) & remove them from the map
    //
    // 2. enqueue the received contact files (1) in order, stopping at the first one
    //    still being received for at most 10 seconds; older ones are logged as dropped but still enqueued
    private void enqueueReceivedFiles() {
        synchronized (receivedCallLogFiles) {
            SettingsFacade.infoIfSecLevel(TAG, "sortedReceivedCallLogFiles: " + receivedCallLogFiles);
            // If any call log file still has status 0, the whole batch waits. For example, {a:1,
            // b:0} queues nothing, and once b becomes 1 both a and b are queued and removed.
            if (!receivedCallLogFiles.containsValue(0)) {
                ArrayList<String> markedKeys = new ArrayList<>();
                for (Map.Entry<String, Integer> file : receivedCallLogFiles.entrySet()) {
                    if (1 == file.getValue()) {
                        enqueueFile(file.getKey());
                        markedKeys.add(file.getKey());
                    }
                }
                // Keys are removed after the loop, because removing them from a TreeMap while
                // iterating its entrySet would throw ConcurrentModificationException.
                for (String key : markedKeys) {
                    receivedCallLogFiles.remove(key);
                }
            }
        }

        synchronized (receivedContactFiles) {
            SettingsFacade.infoIfSecLevel(TAG, "sortedReceivedContactFiles: " + receivedContactFiles);
            ArrayList<String> markedKeys = new ArrayList<>();
            for (Map.Entry<String, ReceivedFileInfo> file : receivedContactFiles.entrySet()) {
                // Age since the last status change. A received entry's timestamp is refreshed when
                // it is marked received, but received entries are enqueued regardless of age.
                long intervalMsec = System.currentTimeMillis() - file.getValue().timestampMillis;
                // 10 seconds
                if (1 == file.getValue().status || intervalMsec > 1000 * 10) {
                    if (intervalMsec > 1000 * 10) {
                        SettingsFacade.error(TAG, file.getKey() + " is dropped");
                    }
                    enqueueFile(file.getKey());
                    markedKeys.add(file.getKey());
                } else {
                    // Stopping here keeps later contact files behind an unfinished earlier one.
                    // For example, with {a:1, b:0 three seconds old, c:1}, only a is queued; once
                    // b is more than 10 seconds old it is logged as dropped and queued too, and c
                    // follows.
                    break;
                }
            }
            for (String key : markedKeys) {
                receivedContactFiles.remove(key);
            }
        }
    }

    /**
     * Flips a file still marked receiving to received and returns true. It returns false if the
     * file is untracked, already received or invalid, so a close event cannot enqueue a file
     * twice.
     */
    private boolean tryBeginProcessing(String fileName) {
        SyncDataType dataType = FileUtils.classifyFile(AppContextHolder.getContext(), fileName);
        if (SyncDataType.LOGS == dataType) {
            synchronized (receivedCallLogFiles) {
                Integer status = receivedCallLogFiles.get(fileName);
                if (status != null && status == 0) {
                    receivedCallLogFiles.replace(fileName, 1);
                    return true;
                }
            }
        } else if (SyncDataType.INVALID == dataType) {
            String simpleName = "";
            try {
                // lastIndexOf returns -1 when there is no "/", so the whole string is used; the
                // catch is only reached when fileName is null.
                simpleName = fileName.substring(fileName.lastIndexOf("/") + 1);
            } catch (StringIndexOutOfBoundsException ignored) {
            }
            SettingsFacade.error(TAG, "invalid file type! : " + simpleName);
        } else {
            synchronized (receivedContactFiles) {
                ReceivedFileInfo status = receivedContactFiles.get(fileName);
                if (status != null && status.status == 0) {
                    receivedContactFiles.replace(fileName, new ReceivedFileInfo(System.currentTimeMillis(), 1));
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Lists the top-level entries of the files directory as leftover files to re-enqueue. Empty
     * files and directories are skipped, so the upload subfolder and its contents are never
     * listed.
     */
    private ArrayList<File> listPendingFiles() {
        File folder = new File(AppContextHolder.getContext().getFilesDir().getAbsolutePath());
        if (!folder.exists()) {
            boolean result = folder.mkdirs();
            SettingsFacade.debug(TAG, "result: " + result);
        }

        ArrayList<File> fileList = new ArrayList<>();
        File[] files = null;
        try {
            // listFiles returns null on an I/O error, and the SecurityException path also leaves
            // files null; both give an empty list.
            files = folder.listFiles();
        } catch (SecurityException e) {
            SettingsFacade.error(TAG, "security exception: " + e);
        }
        if (files == null) {
            return fileList;
        }
        for (File file : files) {
            if (0 == file.length()) {
                SettingsFacade.warning(TAG, "file length is 0 - " + file.getName());
                continue;
            }
            if (file.isDirectory()) {
                continue;
            }
            fileList.add(file);
        }
        return fileList;
    }

    // Strips the "/contacts_mobile/" prefix (17 characters) from the channel path
    private String getFileName(ChannelClient.Channel channel) {
        return channel.getPath().substring(17);
    }

    /**
     * Absolute path under the files directory for the channel's file. It is also the key in both
     * tracking maps.
     */
    private String getLocalFilePath(ChannelClient.Channel channel) {
        return AppContextHolder.getContext().getFilesDir().getAbsolutePath() + "/"
            + channel.getPath().substring(17);
    }

    private Uri getLocalUri(ChannelClient.Channel channel) {
        String fileNameBuf = channel.getPath().substring(17);
        Uri uri = createLocalFileUri(getApplicationContext(), fileNameBuf);
        return uri;
    }

    private Uri createLocalFileUri(Context context, String fileName) {
        File folder = new File(context.getFilesDir().getAbsolutePath());
        if (!folder.exists()) {
            boolean result = folder.mkdirs();
            SettingsFacade.debug(TAG, "mkdirs result: " + result);
        }

        // fileName comes from the remote channel path, so it may contain ".." or slashes; the
        // check below rejects anything that resolves outside the folder.
        File file = new File(folder + "/" + fileName);
        if (!isInsideDirectory(folder, file)) {
            SettingsFacade.error(TAG, "invalid file path: " + file.getName());
            return null;
        }
        SettingsFacade.debug(TAG, "file name: " + file.getName());

        try {
            // createNewFile returns false when the file already exists. That case and an
            // IOException are both only logged, and the uri is still returned.
            SettingsFacade.debug(TAG, " create file result: " + file.createNewFile());
        } catch (IOException e) {
            SettingsFacade.error(TAG, "createNewFile error: " + e);
        }

        return Uri.fromFile(file);
    }

    /**
     * Canonical paths resolve ".." and symlinks. Adding the separator rejects the base itself and
     * sibling folders with the same prefix: for base /d/files, /d/files2/x fails because it does
     * not start with "/d/files/".
     */
    private static boolean isInsideDirectory(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void receiveFile(ChannelClient.Channel channel, Uri uri) {
        ChannelClient channelClient = Wearable.getChannelClient(getApplicationContext());
        // The final false means the received data overwrites the target file instead of appending
        // to it.
        Task<Void> receiveTask = channelClient.receiveFile(channel, uri, false);
        receiveTask.addOnSuccessListener((OnSuccessListener<Void>) unused ->
            SettingsFacade.debug(TAG, "receive file called successfully"))
            .addOnFailureListener((Exception e) ->
                SettingsFacade.error(TAG, "receive file failed! " + e))
            .addOnCanceledListener(() ->
                SettingsFacade.error(TAG, "receive file canceled!"));
        try {
            // Blocks until the receive request is accepted, not until the data arrives. Completion
            // is reported later through onInputClosed or onChannelClosed.
            Tasks.await(receiveTask);
            SettingsFacade.info(TAG, "## file receiving start: " + channel.getPath().substring(17));
        } catch (ExecutionException | InterruptedException e) {
            SettingsFacade.error(TAG, "receive file failed!");
            Task<Void> closeTask = channelClient.close(channel);
            closeTask.addOnSuccessListener((OnSuccessListener<Void>) unused ->
                SettingsFacade.info(TAG, "channel close successfully: " + channel))
                .addOnFailureListener((Exception ex) ->
                    SettingsFacade.error(TAG, "channel close failed! " + ex))
                .addOnCanceledListener(() ->
                    SettingsFacade.error(TAG, "channel close canceled"));
        }
    }

    /**
     * Records the file with status 0. put replaces any earlier entry for the same path, so a
     * resent file starts over as receiving. Files classified INVALID are not tracked at all.
     */
    private void trackReceivedFile(String filePath) {
        String fileName = "";
        try {
            fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        } catch (StringIndexOutOfBoundsException ignored) {
        }
        SettingsFacade.info(TAG, "put file to managing map: " + fileName);
        SyncDataType dataType = FileUtils.classifyFile(AppContextHolder.getContext(), filePath);
        if (SyncDataType.LOGS == dataType) {
            // call log files are enqueued together once none of them is still being received
            synchronized (receivedCallLogFiles) {
                receivedCallLogFiles.put(filePath, 0);
            }
        } else if (SyncDataType.INVALID == dataType) {
            SettingsFacade.error(TAG, "invalid file type! : " + fileName);
        } else {
            synchronized (receivedContactFiles) {
                receivedContactFiles.put(filePath, new ReceivedFileInfo(System.currentTimeMillis(), 0));
            }
        }
    }

    /**
     * replace changes only an existing entry, so a path that was never tracked stays absent and is
     * not enqueued by the flush that follows.
     */
    private void markFileReceived(String filePath) {
        SyncDataType dataType = FileUtils.classifyFile(AppContextHolder.getContext(), filePath);
        if (SyncDataType.LOGS == dataType) {
            synchronized (receivedCallLogFiles) {
                receivedCallLogFiles.replace(filePath, 1);
            }
        } else if (SyncDataType.INVALID == dataType) {
            String simpleName = "";
            try {
                simpleName = filePath.substring(filePath.lastIndexOf("/") + 1);
            } catch (StringIndexOutOfBoundsException ignored) {
            }
            SettingsFacade.error(TAG, "invalid file type! : " + simpleName);
        } else {
            synchronized (receivedContactFiles) {
                receivedContactFiles.replace(filePath, new ReceivedFileInfo(System.currentTimeMillis(), 1));
            }
        }
    }

    /**
     * Queues everything listPendingFiles finds, without classifying it. enqueueFile then keeps
     * only .zip and .dat files.
     */
    private void enqueueRemainingFiles() {
        SettingsFacade.debug(TAG, "enqueue remaining files");
        ArrayList<File> files = listPendingFiles();
        for (File file : files) {
            enqueueFile(file.getAbsolutePath());
        }
    }

    private void enqueueFile(String filePath) {
        String localFilePath = filePath;
        // A .zip is extracted and the cached bytes from ByteCache are written to the extracted
        // path, which is what gets queued. A .dat path is queued as it is.
        if (filePath.endsWith(".zip")) {
            localFilePath = FileUtils.unzipFile(AppContextHolder.getContext(), localFilePath);
            FileUtils.writeDecryptedFile(localFilePath, ByteCache.getInstance().getData(), false);
        } else if (!filePath.endsWith(".dat")) {
            SettingsFacade.error(TAG, "it's not zip or data file!");
            return;
        }

        // The extracted path can be empty, and then nothing is queued.
        if (localFilePath.isEmpty()) {
            SettingsFacade.error(TAG, "file is empty!");
            return;
        }

        // Each file becomes its own command, and the job service is started after each enqueue, so
        // the queued item is already there when the job runs.
        CommandData item = new CommandData();
        item.filePath = localFilePath;
        CommandQueue.instance.enqueue(item);
        WorkerManager.startCommandJobService();

        SettingsFacade.debug(TAG, "enqueue file: " +
            localFilePath.substring(localFilePath.lastIndexOf("/") + 1));
    }
}
