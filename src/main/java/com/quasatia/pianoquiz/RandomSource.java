/*
 * A Random subclass with an inclusive-range helper; its serialization, deserialization and clone
 * hooks all throw, so instances can't be copied in those ways.
 */
package com.quasatia.pianoquiz;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.util.Random;

public final class RandomSource extends Random
{
    private static ObjectStreamField[] serialPersistentFields;

    /**
     * Both ends are included: from 3 to 5 gives nextInt(3) + 3, so 3, 4 or 5. A range where to is
     * less than from makes nextInt throw IllegalArgumentException.
     */
    public final int randomInRange(int from, int to)
    {
        return nextInt(to + 1 - from) + from;
    }

    private void writeObject(ObjectOutputStream ostr) throws IOException
    {
        throw new IOException("Object cannot be serialized");
    }

    private Object writeReplace()
    {
        throw new RuntimeException("Object cannot be serialized");
    }

    private void readObject(ObjectInputStream istr) throws IOException
    {
        throw new IOException("Object cannot be deserialized");
    }

    private Object readResolve()
    {
        throw new RuntimeException("Object cannot be deserialized");
    }

    @Override
    public final Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException("Object cannot be cloned");
    }
}
