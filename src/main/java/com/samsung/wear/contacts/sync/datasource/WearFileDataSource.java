package com.samsung.wear.contacts.sync.datasource;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.samsung.wear.contacts.sync.calllog2.AppContextHolder;
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;
import com.samsung.wear.contacts.sync.enums.SyncScope;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class WearFileDataSource implements FileDataSource {
    /**
     * Captured once at construction from AppContextHolder and used for every Wearable client call.
     */
    private final Context context;

    public WearFileDataSource() {
        this.context = AppContextHolder.getContext();
    }

    /**
     * Returns the first connected node, or null if the lookup fails, no node is connected, scope
     * is INVALID, or scope is not ALL and that first node is not nearby. Only nodes.get(0) is
     * checked, so with two nodes where only the second is nearby, a non-ALL scope gets null. The
     * node list is fetched before the scope is looked at.
     */
    private Node getConnectedNode(Context context, SyncScope scope) {
        Task<List<Node>> nodeTask = Wearable.getNodeClient(context).getConnectedNodes();

        nodeTask.addOnSuccessListener(nodes -> SettingsFacade.info("FileDataSource", "get node successfully!"));
        nodeTask.addOnFailureListener(e -> SettingsFacade.infoIfSecLevel("FileDataSource", "get node failed! " + String.valueOf(e)));
        nodeTask.addOnCanceledListener(() -> SettingsFacade.infoIfSecLevel("FileDataSource", "get node canceled!"));

        List<Node> nodes;
        try {
            nodes = Tasks.await(nodeTask);
        } catch (ExecutionException | InterruptedException e) {
            SettingsFacade.infoIfSecLevel("FileDataSource", "node task await failed!");
            return null;
        }

        if (nodes.size() == 0) {
            SettingsFacade.info("FileDataSource", "no node found!");
            return null;
        }

        if (scope == SyncScope.INVALID) {
            SettingsFacade.info("FileDataSource", "invalid connection");
            return null;
        }

        if (scope == SyncScope.ALL || nodes.get(0).isNearby()) {
            return nodes.get(0);
        }

        SettingsFacade.info("FileDataSource", "not bt connection!");
        return null;
    }

    /**
     * Returns false if no node qualifies or the channel cannot be opened. Otherwise it returns
     * whether the awaited send task succeeded. The channel path carries only the file's name, not
     * its directory.
     */
    private boolean doSendFile(File filePath, SyncScope scope) {
        SettingsFacade.info("FileDataSource", "send file start");

        Node connectedNode = getConnectedNode(context, scope);
        if (connectedNode == null) {
            return false;
        }

        ChannelClient channelClient = Wearable.getChannelClient(context);
        String path = "/contacts_watch/" + filePath.getName();
        Task<ChannelClient.Channel> channelTask = channelClient.openChannel(connectedNode.getId(), path);

        channelTask.addOnSuccessListener(channel -> SettingsFacade.info("FileDataSource", "channel open successfully!"));
        channelTask.addOnFailureListener(e -> SettingsFacade.info("FileDataSource", "channel open failed! " + String.valueOf(e)));
        channelTask.addOnCanceledListener(() -> SettingsFacade.info("FileDataSource", "channel open canceled!"));

        ChannelClient.Channel channel;
        try {
            channel = Tasks.await(channelTask);
        } catch (ExecutionException | InterruptedException e) {
            SettingsFacade.infoIfSecLevel("FileDataSource", "channel task await failed!");
            return false;
        }

        Task<Void> sendFileTask = channelClient.sendFile(channel, Uri.fromFile(filePath));
        sendFileTask.addOnSuccessListener(v -> SettingsFacade.info("FileDataSource", "send file successfully!"));
        sendFileTask.addOnFailureListener(e -> SettingsFacade.infoIfSecLevel("FileDataSource", "send file failed! " + String.valueOf(e)));
        sendFileTask.addOnCanceledListener(() -> SettingsFacade.infoIfSecLevel("FileDataSource", "send file canceled!"));

        try {
            Tasks.await(sendFileTask);
        } catch (ExecutionException | InterruptedException e) {
            SettingsFacade.infoIfSecLevel("FileDataSource", "channel task await failed!");
            return false;
        }

        SettingsFacade.info("FileDataSource", "send file end");
        return sendFileTask.isSuccessful();
    }

    @Override
    public boolean sendFile(File filePath, SyncScope scope) {
        // Only null is rejected here; the file is not checked for existence before sending.
        if (filePath == null) {
            SettingsFacade.infoIfSecLevel("FileDataSource", "invalid parameter!");
            return false;
        }

        return doSendFile(filePath, scope);
    }
}
