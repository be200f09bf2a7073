/*
 * Host stand-in for android.system.Os: a Robolectric shadow that does the real POSIX work on this
 * machine's filesystem for the members the app calls, where stock Robolectric fakes them. stat and
 * lstat read the unix attributes (lstat without following links), open honours the access mode,
 * O_CREAT, O_EXCL, O_TRUNC, O_APPEND and O_NOFOLLOW and opens directories, fstat/fchmod reach the
 * opened file itself through /proc/self/fd, rename is rename(2), and failures carry the errno. The
 * environment is a map for this process. sysconf and lseek stay with Robolectric's ShadowOs.
 */
package host;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.system.StructTimespec;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.nio.file.*;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowOs;

@Implements(Os.class)
public class HostOs {
    /** The uid this process runs as, which owns every file it creates. */
    static final int UID = (int) new com.sun.security.auth.module.UnixSystem().getUid();
    /**
     * The environment lives only in this map, copied from the JVM's at class load and at each
     * reset, so unlike Android's Os.setenv the changes made here never reach native code or child
     * processes.
     */
    private static final Map<String, String> ENVIRONMENT = new ConcurrentHashMap<>(System.getenv());
    /** Channels behind the descriptors open returned, kept so their cleaners don't close them. */
    private static final Map<FileDescriptor, FileChannel> OPEN = new IdentityHashMap<>();
    private static final sun.misc.Unsafe UNSAFE;
    private static final long CHANNEL_FD, FD_NUMBER;

    static {
        try {
            Field unsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            unsafe.setAccessible(true);
            UNSAFE = (sun.misc.Unsafe) unsafe.get(null);
            CHANNEL_FD = UNSAFE.objectFieldOffset(Class.forName("sun.nio.ch.FileChannelImpl").getDeclaredField("fd"));
            FD_NUMBER = UNSAFE.objectFieldOffset(FileDescriptor.class.getDeclaredField("fd"));
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Resetter
    public static void reset() {
        ENVIRONMENT.clear();
        ENVIRONMENT.putAll(System.getenv());
    }

    @Implementation
    protected static StructStat lstat(String path) throws ErrnoException {
        return stat("lstat", Paths.get(path), LinkOption.NOFOLLOW_LINKS);
    }

    @Implementation
    protected static StructStat stat(String path) throws ErrnoException {
        return stat("stat", Paths.get(path));
    }

    @Implementation
    protected static StructStat fstat(FileDescriptor fd) throws ErrnoException {
        return stat("fstat", opened("fstat", fd));
    }

    @Implementation
    protected static FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        Set<OpenOption> options = new HashSet<>();
        int access = flags & OsConstants.O_ACCMODE;
        if (access != OsConstants.O_WRONLY) options.add(StandardOpenOption.READ);
        if (access != OsConstants.O_RDONLY) options.add(StandardOpenOption.WRITE);
        if ((flags & OsConstants.O_CREAT) != 0)
            options.add((flags & OsConstants.O_EXCL) != 0 ? StandardOpenOption.CREATE_NEW : StandardOpenOption.CREATE);
        if ((flags & OsConstants.O_TRUNC) != 0) options.add(StandardOpenOption.TRUNCATE_EXISTING);
        if ((flags & OsConstants.O_APPEND) != 0) options.add(StandardOpenOption.APPEND);
        // Flags other than these, such as O_CLOEXEC, O_DIRECTORY or O_SYNC, have no effect here,
        // where Android passes every flag to open(2).
        if ((flags & OsConstants.O_NOFOLLOW) != 0) options.add(LinkOption.NOFOLLOW_LINKS);
        try {
            FileChannel channel = FileChannel.open(Paths.get(path), options, PosixFilePermissions.asFileAttribute(permissions(mode)));
            FileDescriptor fd = (FileDescriptor) UNSAFE.getObject(channel, CHANNEL_FD);
            synchronized (OPEN) {
                OPEN.keySet().removeIf(open -> !open.valid());
                OPEN.put(fd, channel);
            }
            return fd;
        } catch (IOException e) {
            throw errno("open", e);
        }
    }

    @Implementation
    protected static void close(FileDescriptor fd) throws ErrnoException {
        FileChannel channel;
        synchronized (OPEN) {
            channel = OPEN.remove(fd);
        }
        // Only descriptors returned by this class's open can be closed: Android's Os.close closes
        // any valid descriptor, such as one taken from a FileInputStream, where this gives EBADF.
        if (channel == null || !fd.valid()) throw new ErrnoException("close", OsConstants.EBADF);
        try {
            channel.close();
        } catch (IOException e) {
            throw errno("close", e);
        }
    }

    @Implementation
    protected static void fsync(FileDescriptor fd) throws ErrnoException {
        try {
            fd.sync();
        } catch (IOException e) {
            throw new ErrnoException("fsync", fd.valid() ? OsConstants.EIO : OsConstants.EBADF, e);
        }
    }

    @Implementation
    protected static void chmod(String path, int mode) throws ErrnoException {
        chmod("chmod", Paths.get(path), mode);
    }

    @Implementation
    protected static void fchmod(FileDescriptor fd, int mode) throws ErrnoException {
        chmod("fchmod", opened("fchmod", fd), mode);
    }

    @Implementation
    protected static void mkdir(String path, int mode) throws ErrnoException {
        try {
            Files.createDirectory(Paths.get(path), PosixFilePermissions.asFileAttribute(permissions(mode)));
        } catch (IOException e) {
            throw errno("mkdir", e);
        }
    }

    @Implementation
    protected static void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            // An atomic move is rename(2): it replaces an existing target in one step.
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw errno("rename", e);
        }
    }

    @Implementation
    protected static void symlink(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.createSymbolicLink(Paths.get(newPath), Paths.get(oldPath));
        } catch (IOException e) {
            throw errno("symlink", e);
        }
    }

    @Implementation
    protected static void link(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.createLink(Paths.get(newPath), Paths.get(oldPath));
        } catch (IOException e) {
            throw errno("link", e);
        }
    }

    @Implementation
    protected static String readlink(String path) throws ErrnoException {
        try {
            return Files.readSymbolicLink(Paths.get(path)).toString();
        } catch (IOException e) {
            throw errno("readlink", e);
        }
    }

    @Implementation
    protected static int getuid() {
        return UID;
    }

    @Implementation
    protected static String getenv(String name) {
        return ENVIRONMENT.get(name);
    }

    @Implementation
    protected static void setenv(String name, String value, boolean overwrite) throws ErrnoException {
        if (name.isEmpty() || name.contains("=")) throw new ErrnoException("setenv", OsConstants.EINVAL);
        if (overwrite) ENVIRONMENT.put(name, value);
        else ENVIRONMENT.putIfAbsent(name, value);
    }

    @Implementation
    protected static void unsetenv(String name) throws ErrnoException {
        if (name.isEmpty() || name.contains("=")) throw new ErrnoException("unsetenv", OsConstants.EINVAL);
        ENVIRONMENT.remove(name);
    }

    @Implementation
    protected static long sysconf(int name) throws Exception {
        return (long) stock("sysconf", int.class).invoke(null, name);
    }

    @Implementation
    protected static long lseek(FileDescriptor fd, long offset, int whence) throws Exception {
        return (long) stock("lseek", FileDescriptor.class, long.class, int.class).invoke(null, fd, offset, whence);
    }

    private static Method stock(String name, Class<?>... types) throws NoSuchMethodException {
        Method method = ShadowOs.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method;
    }

    /** The open file behind a descriptor, as the kernel names it: stat and chmod on it reach that file. */
    private static Path opened(String call, FileDescriptor fd) throws ErrnoException {
        int number = UNSAFE.getInt(fd, FD_NUMBER);
        if (number < 0) throw new ErrnoException(call, OsConstants.EBADF);
        return Paths.get("/proc/self/fd/" + number);
    }

    private static StructStat stat(String call, Path path, LinkOption... options) throws ErrnoException {
        try {
            Map<String, Object> a = Files.readAttributes(path, "unix:*", options);
            return new StructStat((Long) a.get("dev"), (Long) a.get("ino"), (Integer) a.get("mode"),
                    (Integer) a.get("nlink"), (Integer) a.get("uid"), (Integer) a.get("gid"),
                    (Long) a.get("rdev"), (Long) a.get("size"), time(a.get("lastAccessTime")),
                    time(a.get("lastModifiedTime")), time(a.get("ctime")),
                    // Block size and count: the unix view doesn't give them and the app reads neither.
                    0, 0);
        } catch (IOException e) {
            throw errno(call, e);
        }
    }

    private static StructTimespec time(Object value) {
        Instant instant = ((FileTime) value).toInstant();
        return new StructTimespec(instant.getEpochSecond(), instant.getNano());
    }

    private static void chmod(String call, Path path, int mode) throws ErrnoException {
        try {
            Files.setAttribute(path, "unix:mode", mode & 07777);
        } catch (IOException e) {
            throw errno(call, e);
        }
    }

    /**
     * Only the nine permission bits carry over, so setuid, setgid and sticky bits in an open or
     * mkdir mode are dropped, where Android passes the whole mode to the kernel.
     */
    private static Set<PosixFilePermission> permissions(int mode) {
        Set<PosixFilePermission> result = EnumSet.noneOf(PosixFilePermission.class);
        // PosixFilePermission lists owner, group and others, read-write-execute: 0400 down to 0001.
        for (PosixFilePermission permission : PosixFilePermission.values())
            if ((mode & (0400 >> permission.ordinal())) != 0) result.add(permission);
        return result;
    }

    /** NIO names some errnos by exception type and gives the others as strerror text. */
    private static ErrnoException errno(String call, IOException e) {
        // Failures that match neither an exception type nor a known message become EIO, while
        // Android's calls report the kernel's own errno.
        int errno = OsConstants.EIO;
        if (e instanceof NoSuchFileException) errno = OsConstants.ENOENT;
        else if (e instanceof FileAlreadyExistsException) errno = OsConstants.EEXIST;
        else if (e instanceof AccessDeniedException) errno = OsConstants.EACCES;
        else if (e instanceof NotDirectoryException) errno = OsConstants.ENOTDIR;
        else if (e instanceof DirectoryNotEmptyException) errno = OsConstants.ENOTEMPTY;
        else if (e instanceof NotLinkException) errno = OsConstants.EINVAL;
        else if (e instanceof AtomicMoveNotSupportedException) errno = OsConstants.EXDEV;
        else {
            // O_NOFOLLOW's ELOOP comes as a plain IOException with the text as its message.
            String reason = e instanceof FileSystemException ? ((FileSystemException) e).getReason() : e.getMessage();
            Object[][] messages = {{"Too many levels of symbolic links", OsConstants.ELOOP},
                    {"Operation not permitted", OsConstants.EPERM}, {"Is a directory", OsConstants.EISDIR},
                    {"Operation not supported", OsConstants.EOPNOTSUPP}, {"Function not implemented", OsConstants.ENOSYS},
                    {"No space left on device", OsConstants.ENOSPC}, {"Read-only file system", OsConstants.EROFS},
                    {"Too many links", OsConstants.EMLINK}, {"Invalid argument", OsConstants.EINVAL},
                    {"Invalid cross-device link", OsConstants.EXDEV}, {"Bad file descriptor", OsConstants.EBADF}};
            for (Object[] message : messages)
                if (reason != null && reason.startsWith((String) message[0])) errno = (Integer) message[1];
        }
        return new ErrnoException(call, errno, e);
    }
}
