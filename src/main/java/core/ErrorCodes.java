/*
 * Maps a Linux errno number to its symbolic name and message. CODES is read by position: row
 * errno-1 holds errno.
 */
package core;

public final class ErrorCodes {
    // Linux errno values 1 to 40, in order
    private static final String[][] CODES = {
        {"EPERM", "Operation not permitted"}, {"ENOENT", "No such file or directory"},
        {"ESRCH", "No such process"}, {"EINTR", "Interrupted system call"},
        {"EIO", "I/O error"}, {"ENXIO", "No such device or address"},
        {"E2BIG", "Argument list too long"}, {"ENOEXEC", "Exec format error"},
        {"EBADF", "Bad file descriptor"}, {"ECHILD", "No child processes"},
        {"EAGAIN", "Try again"}, {"ENOMEM", "Out of memory"},
        {"EACCES", "Permission denied"}, {"EFAULT", "Bad address"},
        {"ENOTBLK", "Block device required"}, {"EBUSY", "Device or resource busy"},
        {"EEXIST", "File exists"}, {"EXDEV", "Cross-device link"},
        {"ENODEV", "No such device"}, {"ENOTDIR", "Not a directory"},
        {"EISDIR", "Is a directory"}, {"EINVAL", "Invalid argument"},
        {"ENFILE", "File table overflow"}, {"EMFILE", "Too many open files"},
        {"ENOTTY", "Not a typewriter"}, {"ETXTBSY", "Text file busy"},
        {"EFBIG", "File too large"}, {"ENOSPC", "No space left on device"},
        {"ESPIPE", "Illegal seek"}, {"EROFS", "Read-only file system"},
        {"EMLINK", "Too many links"}, {"EPIPE", "Broken pipe"},
        {"EDOM", "Math argument out of domain of func"}, {"ERANGE", "Math result not representable"},
        {"EDEADLK", "Resource deadlock would occur"}, {"ENAMETOOLONG", "File name too long"},
        {"ENOLCK", "No record locks available"}, {"ENOSYS", "Function not implemented"},
        {"ENOTEMPTY", "Directory not empty"}, {"ELOOP", "Too many symbolic links encountered"},
    };

    public static String describe(int errno) {
        // The range check follows the table length. Zero, negatives and anything above 40 get the
        // generic text; for 4000 that is "errno 4000 (Unknown error)".
        if (errno < 1 || errno > CODES.length) {
            return "errno " + errno + " (Unknown error)";
        }
        // Example: errno 2 reads row 1 and yields "ENOENT (No such file or directory)".
        return CODES[errno - 1][0] + " (" + CODES[errno - 1][1] + ")";
    }
}
