/*
 * Host stand-in for android.os.Process.myUid(): the app's uid is the uid this process runs as, the
 * owner of every file it creates, as on a device. The other members stay with Robolectric's
 * ShadowProcess.
 */
package host;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

@Implements(Process.class)
public class HostProcess extends ShadowProcess {
    @Implementation
    protected static int myUid() {
        return HostOs.UID;
    }
}
