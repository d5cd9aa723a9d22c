/*
 * Stand-in for Play Services' Wearable entry points: a Robolectric shadow whose client getters
 * return clients that talk to the in-process Phone instead of the Play Services app.
 */
package com.samsung.wear.contacts.sync.host;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageOptions;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.Wearable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(Wearable.class)
public class ShadowWearable {
    private static final AtomicInteger requestIds = new AtomicInteger();

    @Implementation
    public static NodeClient getNodeClient(Context context) {
        return new NodeClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
            @Override
            public Task<List<Node>> getConnectedNodes() {
                return Tasks.forResult(new ArrayList<>(Phone.nodes));
            }

            @Override
            public Task<Node> getLocalNode() {
                // Always fails as unsupported, while Play Services answers with the watch's own
                // node.
                return Phone.notHere();
            }

            @Override
            public Task<String> getCompanionPackageForNode(String nodeId) {
                return Phone.notHere();
            }
        };
    }

    @Implementation
    public static MessageClient getMessageClient(Context context) {
        return new MessageClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
            @Override
            public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
                if (!Phone.isConnected(nodeId)) {
                    // An unconnected node fails the task with an IOException here, while Play
                    // Services fails it with an ApiException.
                    return Tasks.forException(new IOException("node not connected: " + nodeId));
                }
                Phone.messages.add(new Phone.Sent(nodeId, path, data));
                return Tasks.forResult(requestIds.incrementAndGet());
            }

            @Override
            public Task<Integer> sendMessage(String nodeId, String path, byte[] data, MessageOptions options) {
                // Sending with MessageOptions always fails in this stub, while Play Services
                // delivers the message as the three-argument form does, with the given options
                // applied.
                return Phone.notHere();
            }

            @Override
            public Task<Void> addListener(OnMessageReceivedListener listener) {
                return Phone.notHere();
            }

            @Override
            public Task<Void> addListener(OnMessageReceivedListener listener, Uri uri, int filterType) {
                return Phone.notHere();
            }

            @Override
            public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
                return Phone.notHere();
            }
        };
    }

    @Implementation
    public static ChannelClient getChannelClient(Context context) {
        return new ChannelClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
            @Override
            public Task<Channel> openChannel(String nodeId, String path) {
                if (!Phone.isConnected(nodeId)) {
                    return Tasks.forException(new IOException("node not connected: " + nodeId));
                }
                Channel channel = Phone.channel(nodeId, path);
                Phone.outgoing.add(channel);
                return Tasks.forResult(channel);
            }

            @Override
            public Task<Void> sendFile(Channel channel, Uri uri) {
                try {
                    byte[] data = Files.readAllBytes(new File(uri.getPath()).toPath());
                    Phone.files.add(new Phone.Sent(channel.getNodeId(), channel.getPath(), data));
                    return Tasks.forResult(null);
                } catch (IOException e) {
                    return Tasks.forException(e);
                }
            }

            @Override
            public Task<Void> receiveFile(Channel channel, Uri uri, boolean append) {
                byte[] data = Phone.offered.get(channel.getPath());
                if (data == null) {
                    return Tasks.forException(new IOException("the phone offers no file on " + channel.getPath()));
                }
                // The offered bytes are written in full before the task completes, and a path with
                // nothing offered fails at once. Play Services instead fills the file as data
                // arrives over the channel and reports the end of input through a ChannelCallback.
                try (FileOutputStream out = new FileOutputStream(uri.getPath(), append)) {
                    out.write(data);
                    return Tasks.forResult(null);
                } catch (IOException e) {
                    return Tasks.forException(e);
                }
            }

            @Override
            public Task<Void> close(Channel channel) {
                Phone.closed.add(channel);
                return Tasks.forResult(null);
            }

            @Override
            public Task<Void> close(Channel channel, int errorCode) {
                return Phone.notHere();
            }

            @Override
            public Task<Void> sendFile(Channel channel, Uri uri, long startOffset, long length) {
                return Phone.notHere();
            }

            @Override
            public Task<InputStream> getInputStream(Channel channel) {
                return Phone.notHere();
            }

            @Override
            public Task<OutputStream> getOutputStream(Channel channel) {
                return Phone.notHere();
            }

            @Override
            public Task<Void> registerChannelCallback(ChannelCallback callback) {
                return Phone.notHere();
            }

            @Override
            public Task<Boolean> unregisterChannelCallback(ChannelCallback callback) {
                return Phone.notHere();
            }

            @Override
            public Task<Void> registerChannelCallback(Channel channel, ChannelCallback callback) {
                return Phone.notHere();
            }

            @Override
            public Task<Boolean> unregisterChannelCallback(Channel channel, ChannelCallback callback) {
                return Phone.notHere();
            }
        };
    }
}
