/*
 * Checks ErrnoException's toString: the class name, "Errno n", then the errno's name and message,
 * or the unknown-errno text when n is outside the table.
 */
package app.errno;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ErrnoExceptionTest {
    @Test
    public void toStringNamesTheErrno() {
        assertEquals("app.errno.ErrnoException: Errno 2 : ENOENT (No such file or directory)", new ErrnoException(2).toString());
        assertEquals("app.errno.ErrnoException: Errno 4000 : errno 4000 (Unknown error)", new ErrnoException(4000).toString());
    }
}
