/*
 * Stand-in for the paired phone behind Play Services' wearable data layer, which this machine does
 * not have. It holds the connected nodes (one nearby phone unless a test says otherwise), keeps each
 * message and file the app sends, in order, offers the files the phone sends, and records the
 * channels the app closes. The clients that ShadowWearable hands out work against it.
 */
package com.samsung.wear.contacts.sync.host;

import android.os.Parcel;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.Node;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Phone {
    /** One message or file the app sent: the node, the path and the bytes. */
    public static final class Sent {
        public final String node;
        public final String path;
        public final byte[] data;

        Sent(String node, String path, byte[] data) {
            this.node = node;
            this.path = path;
            this.data = data;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    public static final List<Node> nodes = new CopyOnWriteArrayList<>();
    public static final List<Sent> messages = new CopyOnWriteArrayList<>();
    public static final List<Sent> files = new CopyOnWriteArrayList<>();
    /** Channels the app opened to send a file, in order. */
    public static final List<ChannelClient.Channel> outgoing = new CopyOnWriteArrayList<>();
    public static final List<ChannelClient.Channel> closed = new CopyOnWriteArrayList<>();
    /** Files the phone offers, by channel path. */
    public static final Map<String, byte[]> offered = new ConcurrentHashMap<>();

    private Phone() {
    }

    public static void reset() {
        nodes.clear();
        messages.clear();
        files.clear();
        outgoing.clear();
        closed.clear();
        offered.clear();
        nodes.add(node("phone-1", true));
    }

    private static Node node(String id, boolean nearby) {
        return new Node() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getDisplayName() {
                return "Phone " + id;
            }

            @Override
            public boolean isNearby() {
                return nearby;
            }
        };
    }

    public static ChannelClient.Channel channel(String nodeId, String path) {
        return new ChannelClient.Channel() {
            @Override
            public String getNodeId() {
                return nodeId;
            }

            @Override
            public String getPath() {
                return path;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel parcel, int flags) {
                parcel.writeString(nodeId);
                parcel.writeString(path);
            }

            @Override
            public String toString() {
                return "Channel(" + nodeId + ", " + path + ")";
            }
        };
    }

    static boolean isConnected(String nodeId) {
        for (Node node : nodes) {
            if (node.getId().equals(nodeId)) {
                return true;
            }
        }
        return false;
    }

    /** What a call that the app never makes answers: a failed task. */
    static <T> Task<T> notHere() {
        return Tasks.forException(new UnsupportedOperationException("not part of the stand-in"));
    }
}
