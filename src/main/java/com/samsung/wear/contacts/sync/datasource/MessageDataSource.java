/*
 * Turns Message objects into JSON with Gson and sends the text to connected nodes through the
 * Wearable MessageClient on one fixed path. sendBlocking runs on the calling thread: it waits for
 * the node lookup, then waits for each send in turn, and reports a failure as false. sendAsync
 * only starts the node lookup; the sends are issued from its success callback, and their outcome
 * is only logged. In both paths a BT scope skips any node whose isNearby() is false. The context
 * and the Gson instance are fixed at construction and shared by all sends.
 */
package com.samsung.wear.contacts.sync.datasource;

import android.content.Context;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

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

public class MessageDataSource implements MessageSender {
    private static final String TAG = "MessageDataSource";
    /**
     * Every message goes out on this path, so the receiving node has to listen on the same string.
     */
    private static final String MESSAGE_PATH = "/contacts_watch/";
    
    private final Context mContext;
    private final Gson mJson;

    public MessageDataSource() {
        mContext = AppContextHolder.getContext();
        GsonBuilder gsonbuilder = new GsonBuilder();
        // The exclusion strategy decides which Message fields are left out of the JSON sent to
        // nodes.
        gsonbuilder.setExclusionStrategies(new GsonExcludedStrategy());
        mJson = gsonbuilder.create();
    }

    /**
     * Blocks in Tasks.await until the node query completes, so it must run off the main thread,
     * where Tasks.await throws. The listeners only log; the result comes from the await. A failure
     * or an interruption yields an empty list, which callers treat as no nodes.
     */
    private List<Node> getConnectedNodes() {
        Task<List<Node>> nodeListTask = Wearable.getNodeClient(mContext).getConnectedNodes();
        
        nodeListTask.addOnSuccessListener((List<Node> result) ->
            SettingsFacade.info(TAG, "get node successfully!")
        );
        
        nodeListTask.addOnFailureListener((Exception exception) ->
            SettingsFacade.error(TAG, "get node failed! " + exception)
        );
        
        nodeListTask.addOnCanceledListener(() ->
            SettingsFacade.error(TAG, "get node canceled!")
        );
        
        List<Node> nodes;
        try {
            nodes = Tasks.await(nodeListTask);
        } catch (ExecutionException | InterruptedException e) {
            SettingsFacade.error(TAG, "node task await failed!");
            // Returning an empty list instead of null lets sendMessageSync report false through
            // its isEmpty() check.
            nodes = new ArrayList<>();
        }
        return nodes;
    }

    /**
     * Returns at once. The callback runs only if the query succeeds, so on failure or cancellation
     * the caller gets nothing beyond the log line.
     */
    private void requestNodes(OnSuccessListener<List<Node>> callback) {
        Task<List<Node>> nodeListTask = Wearable.getNodeClient(AppContextHolder.getContext()).getConnectedNodes();
        
        nodeListTask.addOnSuccessListener(callback);
        
        nodeListTask.addOnFailureListener((Exception exception) ->
            SettingsFacade.error(TAG, "get node failed! " + exception)
        );
        
        nodeListTask.addOnCanceledListener(() ->
            SettingsFacade.error(TAG, "get node canceled!")
        );
    }

    /**
     * Returns before any node is known. Each send is issued from the lookup callback without
     * waiting, so several sends can be in flight at once and a failed send does not stop the
     * others.
     */
    private void broadcastMessage(String message, SyncScope scope) {
        SettingsFacade.infoIfSecLevel(TAG, "sendMessage: " + message);
        
        requestNodes((List<Node> nodeList) -> {
            SettingsFacade.info(TAG, "get node successfully");
            
            // An empty node list ends the callback with nothing sent.
            if (nodeList.size() <= 0) {
                SettingsFacade.debug(TAG, "no nodes");
                return;
            }
            
            for (int i = 0; i < nodeList.size(); i++) {
                SettingsFacade.infoIfSecLevel(TAG, 
                    "node: " + nodeList.get(i).getDisplayName() + ", id: " + nodeList.get(i).getId());
                
                // Check if we should skip this node based on sync scope
                if (SyncScope.BT == scope && !nodeList.get(i).isNearby()) {
                    SettingsFacade.debug(TAG, "skip request to device connected by SCS for BT connection");
                    continue;
                }
                
                // getBytes() encodes with the platform default charset, so the receiver must
                // decode the JSON with the same charset.
                Task<Integer> sendMessageTask = Wearable.getMessageClient(mContext).sendMessage(
                    nodeList.get(i).getId(), MESSAGE_PATH, message.getBytes());
                
                sendMessageTask.addOnSuccessListener((Integer result) ->
                    SettingsFacade.info(TAG, "send message successfully!")
                );
                
                sendMessageTask.addOnFailureListener((Exception exception) ->
                    SettingsFacade.error(TAG, "send message failed! " + exception)
                );
                
                sendMessageTask.addOnCanceledListener(() ->
                    SettingsFacade.error(TAG, "send message canceled!")
                );
            }
        });
    }

    /**
     * Sends to the nodes one after another and waits for each. An empty node list gives false, and
     * the first await that fails returns false at once, leaving later nodes unsent. For example,
     * with three nearby nodes and a failing second send, the first node gets the message, the
     * third is never tried, and the result is false.
     */
    private boolean sendMessageSync(String message, SyncScope scope) {
        List<Node> connectedNodes = getConnectedNodes();
        
        if (connectedNodes.isEmpty()) {
            SettingsFacade.info(TAG, "no nodes found");
            return false;
        }
        
        SettingsFacade.infoIfSecLevel(TAG, "sendMessage: " + message);
        
        // A BT scope with a node whose isNearby() is false skips that node without counting as a failure,
        // so true can come back with nothing sent.
        for (Node node : connectedNodes) {
            // Check if we should skip this node based on sync scope
            if (SyncScope.BT == scope && !node.isNearby()) {
                SettingsFacade.info(TAG, "skip request to device connected by SCS for BT connection");
                continue;
            }
            
            Task<Integer> sendMessageTask = Wearable.getMessageClient(mContext).sendMessage(
                node.getId(), MESSAGE_PATH, message.getBytes());
            
            sendMessageTask.addOnSuccessListener((Integer result) ->
                SettingsFacade.info(TAG, "send message successfully!")
            );
            
            sendMessageTask.addOnFailureListener((Exception exception) ->
                SettingsFacade.error(TAG, "send message failed! " + exception)
            );
            
            sendMessageTask.addOnCanceledListener(() ->
                SettingsFacade.error(TAG, "send message canceled!")
            );
            
            try {
                // Waiting here keeps the next node's send from starting until this one has
                // finished.
                Tasks.await(sendMessageTask);
            } catch (ExecutionException | InterruptedException e) {
                SettingsFacade.error(TAG, "message task await failed!");
                return false;
            }
        }
        
        return true;
    }

    /**
     * Serializes the message and sends it with the message's own connection type as the scope. The
     * BT filter therefore depends on each Message, not on this class.
     */
    @Override
    public boolean sendBlocking(Message message) {
        String jsonMessage = mJson.toJson(message);
        boolean result = sendMessageSync(jsonMessage, message.getConnectionType());
        return result;
    }

    /**
     * Always returns true, which means only that the node lookup was started. Node and send
     * failures reach nothing but the log.
     */
    @Override
    public boolean sendAsync(Message message) {
        String jsonMessage = mJson.toJson(message);
        broadcastMessage(jsonMessage, message.getConnectionType());
        return true;
    }
}
