package com.samsung.wear.contacts.sync.datasource;

import android.content.Context;

import b.a.a.a.e.e_2;
import b.a.b.f;
import b.a.b.g;

import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.samsung.wear.contacts.sync.calllog2.AppContextHolder;
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;
import com.samsung.wear.contacts.sync.enums.SyncScope;
import com.samsung.wear.contacts.sync.message.Message;
import com.samsung.wear.contacts.sync.model.GsonExcludedStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Sends a Message, serialized to a string, to connected wearable nodes on MESSAGE_PATH, either
 * waiting for each send or firing sends off.
 */
public class MessageDataSource implements MessageSender {
    private static final String TAG = "MessageDataSource";
    private static final String MESSAGE_PATH = "/contacts_watch/";
    
    private final Context mContext;
    private final f mJson;

    /**
     * The serializer is built once here with GsonExcludedStrategy and reused by both send paths.
     */
    public MessageDataSource() {
        mContext = AppContextHolder.getContext();
        g gsonbuilder = new g();
        gsonbuilder.c(new GsonExcludedStrategy());
        mJson = gsonbuilder.b();
    }

    /**
     * Always returns a list; if the lookup at the try below throws, callers get an empty list
     * rather than an exception.
     */
    private List<Node> getConnectedNodes() {
        b.a.a.a.e.g<List<Node>> nodeListTask = Wearable.c(mContext).o();
        
        nodeListTask.g((List<Node> result) ->
            SettingsFacade.countLogs(TAG, "get node successfully!")
        );
        
        nodeListTask.e((Exception exception) ->
            SettingsFacade.countProfiles(TAG, "get node failed! " + exception)
        );
        
        nodeListTask.a(() ->
            SettingsFacade.countProfiles(TAG, "get node canceled!")
        );
        
        List<Node> nodes;
        try {
            nodes = b.a.a.a.e.j.a(nodeListTask);
        } catch (ExecutionException | InterruptedException e) {
            SettingsFacade.countProfiles(TAG, "node task await failed!");
            // An empty list makes sendMessageSync report false with "no nodes found".
            nodes = new ArrayList<>();
        }
        return nodes;
    }

    /**
     * Only the success path goes to the caller's callback; failure and cancel are only logged, so
     * the callback never runs in those cases.
     */
    private void requestNodes(e_2<List<Node>> callback) {
        b.a.a.a.e.g<List<Node>> nodeListTask = Wearable.c(AppContextHolder.getContext()).o();
        
        nodeListTask.g(callback);
        
        nodeListTask.e((Exception exception) ->
            SettingsFacade.countProfiles(TAG, "get node failed! " + exception)
        );
        
        nodeListTask.a(() ->
            SettingsFacade.countProfiles(TAG, "get node canceled!")
        );
    }

    /**
     * Returns before any message is sent, so the caller cannot learn whether any node got it.
     */
    private void broadcastMessage(String message, SyncScope scope) {
        SettingsFacade.countUpdated(TAG, "sendMessage: " + message);
        
        requestNodes((List<Node> nodeList) -> {
            SettingsFacade.countLogs(TAG, "get node successfully");
            
            // An empty node list ends the broadcast with only a log entry; nothing is sent.
            if (nodeList.size() <= 0) {
                SettingsFacade.countContacts(TAG, "no nodes");
                return;
            }
            
            for (int i = 0; i < nodeList.size(); i++) {
                SettingsFacade.countUpdated(TAG, 
                    "node: " + nodeList.get(i).h() + ", id: " + nodeList.get(i).a());
                
                // Check if we should skip this node based on sync scope
                if (SyncScope.BT == scope && !nodeList.get(i).d()) {
                    SettingsFacade.countContacts(TAG, "skip request to device connected by SCS for BT connection");
                    continue;
                }
                
                // The message goes out as message.getBytes(), so it uses the platform default
                // charset.
                b.a.a.a.e.g<Integer> sendMessageTask = Wearable.b(mContext).o(
                    nodeList.get(i).a(), MESSAGE_PATH, message.getBytes());
                
                sendMessageTask.g((Integer result) ->
                    SettingsFacade.countLogs(TAG, "send message successfully!")
                );
                
                sendMessageTask.e((Exception exception) ->
                    SettingsFacade.countProfiles(TAG, "send message failed! " + exception)
                );
                
                sendMessageTask.a(() ->
                    SettingsFacade.countProfiles(TAG, "send message canceled!")
                );
            }
        });
    }

    /**
     * Returns false if there are no nodes or if any send throws while being waited on; nodes after
     * a failing one are not tried.
     */
    private boolean sendMessageSync(String message, SyncScope scope) {
        List<Node> connectedNodes = getConnectedNodes();
        
        if (connectedNodes.isEmpty()) {
            SettingsFacade.countLogs(TAG, "no nodes found");
            return false;
        }
        
        SettingsFacade.countUpdated(TAG, "sendMessage: " + message);
        
        // A BT scope with a node whose d() is false skips that node without counting as a failure,
        // so true can come back with nothing sent.
        for (Node node : connectedNodes) {
            // Check if we should skip this node based on sync scope
            if (SyncScope.BT == scope && !node.d()) {
                SettingsFacade.countLogs(TAG, "skip request to device connected by SCS for BT connection");
                continue;
            }
            
            b.a.a.a.e.g<Integer> sendMessageTask = Wearable.b(mContext).o(
                node.a(), MESSAGE_PATH, message.getBytes());
            
            sendMessageTask.g((Integer result) ->
                SettingsFacade.countLogs(TAG, "send message successfully!")
            );
            
            sendMessageTask.e((Exception exception) ->
                SettingsFacade.countProfiles(TAG, "send message failed! " + exception)
            );
            
            sendMessageTask.a(() ->
                SettingsFacade.countProfiles(TAG, "send message canceled!")
            );
            
            // Each send is waited on before the next node is tried, so total time grows with the
            // number of nodes.
            try {
                b.a.a.a.e.j.a(sendMessageTask);
            } catch (ExecutionException | InterruptedException e) {
                SettingsFacade.countProfiles(TAG, "message task await failed!");
                return false;
            }
        }
        
        return true;
    }

    @Override
    public boolean sendBlocking(Message message) {
        // The connection type carried in the message decides which nodes are skipped.
        String jsonMessage = mJson.r(message);
        boolean result = sendMessageSync(jsonMessage, message.getConnectionType());
        return result;
    }

    @Override
    public boolean sendAsync(Message message) {
        String jsonMessage = mJson.r(message);
        broadcastMessage(jsonMessage, message.getConnectionType());
        // Always true, even when no node is reached or a send later fails.
        return true;
    }
}
