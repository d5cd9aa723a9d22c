/*
 * Holds the inputs a command may use, mapped from JSON by Gson through the named keys, and gives a
 * compact string form for logging.
 */
package com.samsung.wear.contacts.sync.command;

import com.google.gson.annotations.SerializedName;

import java.nio.charset.StandardCharsets;

public class CommandData {
    @SerializedName("filePath")
    public String filePath;

    @SerializedName("message")
    public byte[] message;

    @SerializedName("intentAction")
    public String intentAction;

    @SerializedName("intentExtraData")
    public String intentExtraData;

    @SerializedName("internalCommand")
    public String internalCommand;

    @SerializedName("jsonString")
    public String jsonString;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(filePath);
        builder.append(", ");
        // Only the first ten bytes of message are shown, decoded as US-ASCII: a 25-byte payload
        // prints 10 characters and a 4-byte one prints all 4. The other fields are printed whole,
        // with null written as "null".
        if (message != null) {
            builder.append(new String(message, 0, Math.min(10, message.length), StandardCharsets.US_ASCII));
        } else {
            builder.append("null");
        }
        builder.append(", ");
        builder.append(intentAction);
        builder.append(", ");
        builder.append(intentExtraData);
        builder.append(", ");
        builder.append(internalCommand);
        builder.append(", ");
        builder.append(jsonString);
        return builder.toString();
    }
}
