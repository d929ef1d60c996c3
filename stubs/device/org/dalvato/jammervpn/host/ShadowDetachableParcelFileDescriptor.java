/*
 * Plays the OS side of ParcelFileDescriptor.detachFd(), which needs Android's own FileDescriptor
 * internals and so fails under Robolectric: the raw descriptor number is handed to the caller,
 * who owns it from then on, and the file stays open for it.
 */
package org.dalvato.jammervpn.host;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() {
        return getFd();
    }
}
