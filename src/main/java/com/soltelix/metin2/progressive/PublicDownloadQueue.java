/*
 * Schedules downloads of content objects keyed by SHA-256 for one generation, merging requests
 * from many owners into one job per object. Jobs wait in a priority heap and are handed out by
 * claim as lease-stamped tickets. They move from PENDING to RUNNING to VERIFIED or FAILED; retry
 * returns FAILED to PENDING, and invalidateVerified turns VERIFIED into FAILED. All state is
 * guarded by the queue's monitor, and complete releases it while hashing.
 */
package com.soltelix.metin2.progressive;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeSet;

public final class PublicDownloadQueue {
    public enum Priority {REQUIRED, PREFETCH, BACKGROUND}

    private enum State {PENDING, RUNNING, VERIFIED, FAILED}

    public static final class Ticket {
        private final PublicDownloadQueue owner;
        public final String sha256;
        public final long size;
        /**
         * A ticket acts only while its job still carries this lease, so a ticket from an earlier
         * claim of the same SHA is ignored.
         */
        private final long lease;

        private Ticket(PublicDownloadQueue owner, Job job) {
            this.owner = owner;
            sha256 = job.sha;
            size = job.size;
            lease = job.lease;
        }
    }

    private static final class Job {
        final String sha;
        final long size;
        Priority priority;
        final Set<String> requests = new TreeSet<>();
        State state = State.PENDING;
        long lease;

        Job(String sha, long size, Priority priority) {
            this.sha = sha;
            this.size = size;
            this.priority = priority;
        }
    }

    private final String generation;
    private final Map<String, Job> jobs = new HashMap<>();
    /**
     * Orders REQUIRED, then PREFETCH, then BACKGROUND, then smaller objects first, then by SHA, so
     * ties are broken deterministically. Of two PREFETCH jobs of 10 and 500 bytes, the 10-byte job
     * comes out first.
     */
    private final PriorityQueue<Job> pending = new PriorityQueue<>((left, right) -> {
        int value = Integer.compare(left.priority.ordinal(), right.priority.ordinal());
        if (value == 0) {
            value = Long.compare(left.size, right.size);
        }
        return value == 0 ? left.sha.compareTo(right.sha) : value;
    });
    private long nextLease;
    /**
     * These count (object, owner) links and the UTF-8 bytes of those owner names. They are only
     * ever added to, in enqueue, and are capped at 250,000 links and 16 MiB.
     */
    private long ownerLinks;
    private long ownerUtf8Bytes;
    private boolean closed;

    public PublicDownloadQueue(String generation) throws Exception {
        PublicContentIO.hashName(generation);
        this.generation = generation;
    }

    public synchronized void enqueue(PublicResourceResolver.Plan plan, Priority priority, String owner)
            throws Exception {
        PublicContentIO.require(!closed && generation.equals(plan.generation)
                        && priority != null && owner != null && !owner.isEmpty()
                        && owner.length() <= 4_096,
                "Invalid queue request");
        int ownerBytes = owner.getBytes(StandardCharsets.UTF_8).length;
        PublicContentIO.require(ownerBytes <= 4_096, "Queue owner byte budget");
        // This pass only checks and counts, so a rejected plan leaves jobs, pending and both
        // budgets unchanged. A link is counted only where the owner is not already on that job.
        long projectedLinks = 0;
        long projectedBytes = 0;
        for (Map.Entry<String, Long> entry : plan.objects.entrySet()) {
            Job existing = jobs.get(entry.getKey());
            PublicContentIO.require(existing == null || existing.size == entry.getValue(),
                    "Queue SHA size conflict");
            PublicContentIO.require(existing == null || existing.requests.contains(owner)
                            || existing.requests.size() < 4_096,
                    "Queue request owner limit");
            if (existing == null || !existing.requests.contains(owner)) {
                projectedLinks++;
                projectedBytes = Math.addExact(projectedBytes, ownerBytes);
            }
        }
        // Only SHAs not yet tracked are added to the count, keeping the total at no more than
        // 100,000 jobs.
        PublicContentIO.require(jobs.size() + plan.objects.keySet().stream()
                        .filter(sha -> !jobs.containsKey(sha)).count() <= 100_000,
                "Queue object cap");
        PublicContentIO.require(ownerLinks + projectedLinks <= 250_000
                        && ownerUtf8Bytes + projectedBytes <= 16L * 1024 * 1024,
                "Queue aggregate owner budget exceeded");
        ownerLinks += projectedLinks;
        ownerUtf8Bytes += projectedBytes;
        for (Map.Entry<String, Long> entry : plan.objects.entrySet()) {
            Job job = jobs.get(entry.getKey());
            if (job == null) {
                job = new Job(entry.getKey(), entry.getValue(), priority);
                jobs.put(job.sha, job);
                pending.add(job);
            } else if (priority.ordinal() < job.priority.ordinal()) {
                if (job.state == State.PENDING) {
                    pending.remove(job);
                }
                job.priority = priority;
                if (job.state == State.PENDING) {
                    pending.add(job);
                }
            }
            job.requests.add(owner);
        }
    }

    public synchronized Ticket claim() throws Exception {
        if (closed || pending.isEmpty()) {
            return null;
        }
        // Leases start at 1; addExact throws rather than wrapping around.
        nextLease = Math.addExact(nextLease, 1);
        Job job = pending.remove();
        job.state = State.RUNNING;
        job.lease = nextLease;
        return new Ticket(this, job);
    }

    /**
     * Returns null unless the queue is open, the ticket came from this queue, and the job is still
     * RUNNING under the ticket's lease.
     */
    private Job active(Ticket ticket) {
        if (closed || ticket == null || ticket.owner != this) {
            return null;
        }
        Job job = jobs.get(ticket.sha256);
        if (job == null || job.state != State.RUNNING || job.lease != ticket.lease) {
            return null;
        }
        return job;
    }

    public boolean complete(Ticket ticket, File verifiedFile, PublicObjectCache.Cancellation cancel)
            throws Exception {
        synchronized (this) {
            if (active(ticket) == null) {
                return false;
            }
        }
        // Hashing runs outside the lock. Cancellation or a thread interrupt throws
        // InterruptedIOException, which propagates and leaves the job state untouched.
        boolean verified = PublicContentIO.verified(verifiedFile, ticket.size, ticket.sha256,
                () -> {
                    if (cancel.cancelled() || Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("Queue verification cancelled");
                    }
                });
        synchronized (this) {
            // This is rechecked because failed or close may run during hashing. For example,
            // failed followed by retry and claim gives the job a new lease, so this ticket then
            // returns false.
            Job job = active(ticket);
            if (job == null) {
                return false;
            }
            if (!verified) {
                job.state = State.FAILED;
                throw new IOException("Queue object not verified");
            }
            job.state = State.VERIFIED;
            return true;
        }
    }

    public synchronized boolean failed(Ticket ticket) {
        Job job = active(ticket);
        if (job == null) {
            return false;
        }
        job.state = State.FAILED;
        return true;
    }

    /**
     * Unlike enqueue, this can also lower priority; a FAILED job only has its field changed and
     * rejoins the heap on retry.
     */
    public synchronized void setPendingPriority(String sha256, Priority priority) throws Exception {
        PublicContentIO.require(!closed && priority != null, "Invalid pending priority");
        Job job = jobs.get(sha256);
        PublicContentIO.require(job != null
                        && (job.state == State.PENDING || job.state == State.FAILED),
                "Only idle work can be reprioritized");
        if (job.priority == priority) {
            return;
        }
        if (job.state == State.PENDING) {
            pending.remove(job);
        }
        job.priority = priority;
        if (job.state == State.PENDING) {
            pending.add(job);
        }
    }

    public synchronized void invalidateVerified(String sha256) throws Exception {
        PublicContentIO.require(!closed, "Queue closed");
        Job job = jobs.get(sha256);
        PublicContentIO.require(job != null && job.state == State.VERIFIED,
                "Only verified objects can be invalidated");
        job.state = State.FAILED;
    }

    public synchronized void retry(String sha256) throws Exception {
        PublicContentIO.require(!closed, "Queue closed");
        Job job = jobs.get(sha256);
        PublicContentIO.require(job != null && job.state == State.FAILED,
                "Only failed objects can be retried");
        job.state = State.PENDING;
        pending.add(job);
    }

    public synchronized int pendingCount() {
        return pending.size();
    }

    public synchronized int objectCount() {
        return jobs.size();
    }

    /**
     * After this, claim returns null and every ticket becomes inactive. Jobs stay in the map, so
     * objectCount does not change.
     */
    public synchronized void close() {
        closed = true;
        pending.clear();
    }
}
