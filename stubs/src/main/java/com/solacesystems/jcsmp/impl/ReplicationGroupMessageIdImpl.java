/*
 * Stand-in for the Solace JCSMP API (com.solacesystems.jcsmp), written from this project's callers only.
 * It works over the folder-backed broker of impl.FolderBroker, not over a Solace broker.
 */
package com.solacesystems.jcsmp.impl;

import java.math.BigInteger;

import com.solacesystems.jcsmp.ReplicationGroupMessageId;

/** "rmid1:" followed by the name of the message's file in its queue; ids compare by that name. */
public final class ReplicationGroupMessageIdImpl implements ReplicationGroupMessageId {
    static final String PREFIX = "rmid1:";
    private final String sequence;

    ReplicationGroupMessageIdImpl(String sequence) {
        this.sequence = sequence;
    }

    public static ReplicationGroupMessageIdImpl parse(String value) {
        if (value == null || !value.startsWith(PREFIX) || value.length() == PREFIX.length()) {
            throw new IllegalArgumentException("Not a replication group message id: " + value);
        }
        return new ReplicationGroupMessageIdImpl(value.substring(PREFIX.length()));
    }

    @Override
    public int compare(ReplicationGroupMessageId other) {
        if (!(other instanceof ReplicationGroupMessageIdImpl)) {
            throw new IllegalArgumentException("Cannot compare with " + other);
        }
        String otherSequence = ((ReplicationGroupMessageIdImpl) other).sequence;
        if (sequence.chars().allMatch(Character::isDigit) && otherSequence.chars().allMatch(Character::isDigit)) {
            return new BigInteger(sequence).compareTo(new BigInteger(otherSequence));
        }
        return sequence.compareTo(otherSequence);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ReplicationGroupMessageIdImpl && ((ReplicationGroupMessageIdImpl) other).sequence.equals(sequence);
    }

    @Override
    public int hashCode() {
        return sequence.hashCode();
    }

    @Override
    public String toString() {
        return PREFIX + sequence;
    }
}
