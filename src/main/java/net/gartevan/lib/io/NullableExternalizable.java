/*
 * Lets implementers write and read strings that may be null over object streams by putting a
 * boolean presence flag before each one, so reads must mirror writes in the same order.
 */
package net.gartevan.lib.io;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public interface NullableExternalizable {
    default void writeUTFNullable(String string, ObjectOutput objectOutput) throws IOException{
        if (string == null) {
            objectOutput.writeBoolean(false);
            return;
        } else {
            objectOutput.writeBoolean(true);
        }
        objectOutput.writeUTF(string);
    }

    default String readUTFNullable(ObjectInput objectInput) throws IOException {
        // A false flag means null was written and no UTF payload follows.
        boolean booleanValue = objectInput.readBoolean();
        if (booleanValue) {
            return objectInput.readUTF();
        }
        return null;
    }
}
