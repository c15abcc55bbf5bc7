/*
 * Buffers packets in three queues of at most 50 each, chosen by packet type: heartbeats first,
 * then info and general, then data. A fair semaphore counts the queued packets. add releases one
 * permit per stored packet, and poll takes a permit before removing from the first non-empty queue
 * in that order, so lower queues wait while higher ones hold packets. Failed adds return false
 * instead of throwing.
 */
package com.talraro.unitelavie.service.core.net.queue;

import android.util.Log;

import com.talraro.unitelavie.service.core.net.packet.Packet;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class PacketQueue {
    private static final String TAG_PACKET_QUEUE = "PacketQueue";
    /**
     * The longest time poll waits for a packet: thirty seconds, in milliseconds.
     */
    private static final int DEFAULT_OPERATE_TIMEOUT = 1000 * 30;
    private static final int MAX_SIZE_OF_PRIORITY_QUEUE = 50;
    private static final int MAX_SIZE_OF_GENERAL_QUEUE = 50;
    private static final int MAX_SIZE_OF_SECONDARY_QUEUE = 50;
    private final ConcurrentLinkedQueue<Packet> priorityQueue = new ConcurrentLinkedQueue<>(); // heartbeat packets queue
    private final ConcurrentLinkedQueue<Packet> generalQueue = new ConcurrentLinkedQueue<>(); // info and general packets queue
    private final ConcurrentLinkedQueue<Packet> secondaryQueue = new ConcurrentLinkedQueue<>(); // data packets queue
    /**
     * Starts with no permits, so poll blocks until an add releases one; fairness hands permits to
     * waiting threads in arrival order.
     */
    private final Semaphore pollSemaphore = new Semaphore(0, true);

    /**
     * The three sizes are read one after another, so with concurrent adds and polls the sum is
     * only a snapshot.
     */
    public Integer size() {
        return priorityQueue.size() + generalQueue.size() + secondaryQueue.size();
    }

    public boolean add(Packet message) {
        boolean released = false;
        try {
            // A null message, header or packet type throws here and is caught below, so add
            // returns false.
            switch (message.getHeader().getPacketType()) {
                case HeartBeat:
                    released = addPriorityQueue(message);
                    break;
                case Info:
                case General:
                    released = addGeneralQueue(message);
                    break;
                case Data:
                    released = addSecondaryQueue(message);
                    break;
                // Other packet types are not stored and get no permit.
                default:
                    break;
            }

            // One more element available for taking
            if (released) {
                pollSemaphore.release();
            }
        } catch (Exception ignored) {
        }

        return released;
    }

    /**
     * Waits up to 30 s for a permit. Returns null on timeout, on interrupt (the thread's interrupt
     * flag is set again), or when a permit remains but every queue is empty.
     */
    public Packet poll() {
        try {
            if (pollSemaphore.tryAcquire(DEFAULT_OPERATE_TIMEOUT, TimeUnit.MILLISECONDS)) {
                // Strict priority: a data packet is returned only when the heartbeat and general
                // queues are both empty.
                if (priorityQueue.size() > 0) {
                    return priorityQueue.poll();
                }

                if (generalQueue.size() > 0) {
                    return generalQueue.poll();
                }

                if (secondaryQueue.size() > 0) {
                    return secondaryQueue.poll();
                }

                throw new Exception("message queue is empty");
            }
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            Log.e(TAG_PACKET_QUEUE, "method: add, " + e.getMessage());
        }

        return null;
    }

    /**
     * Takes back the permits too, so polls after clear wait for the next packet.
     */
    public void clear() {
        pollSemaphore.drainPermits();
        if (priorityQueue.size() > 0) {
            priorityQueue.clear();
        }

        if (generalQueue.size() > 0) {
            generalQueue.clear();
        }

        if (secondaryQueue.size() > 0) {
            secondaryQueue.clear();
        }
    }

    private boolean addGeneralQueue(Packet message) throws Exception {
        // A full queue throws here; add catches it, returns false and releases no permit, so each
        // stored packet has exactly one permit.
        if (generalQueue.size() >= MAX_SIZE_OF_GENERAL_QUEUE) {
            throw new Exception("general queue is fill up");
        }

        return generalQueue.add(message);
    }

    private boolean addPriorityQueue(Packet message) throws Exception {
        if (priorityQueue.size() >= MAX_SIZE_OF_PRIORITY_QUEUE) {
            throw new Exception("priority queue is fill up");
        }

        return priorityQueue.add(message);
    }

    private boolean addSecondaryQueue(Packet message) throws Exception{
        if (secondaryQueue.size() >= MAX_SIZE_OF_SECONDARY_QUEUE) {
            throw new Exception("secondary queue is fill up");
        }

        return secondaryQueue.add(message);
    }
}
