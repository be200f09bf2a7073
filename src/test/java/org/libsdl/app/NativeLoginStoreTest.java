/*
 * Checks NativeLoginStore slots: a value written to a slot reads back, a sealed value copied into
 * another slot's preference reads as empty, and writing an empty string clears a slot. The slots
 * live in the soltelix_native_login preferences.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NativeLoginStoreTest {
    @Test
    public void slotsHoldSealedValuesBoundToTheirSlot() {
        SDL.setContext(RuntimeEnvironment.getApplication());
        assertTrue(NativeLoginStore.write(3, "usuario ñ"));
        assertTrue(NativeLoginStore.write(4, "clave"));
        assertEquals("usuario ñ", NativeLoginStore.read(3));

        SharedPreferences preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("soltelix_native_login", Context.MODE_PRIVATE);
        // Copies slot 3's stored string into slot_4, so the read below shows that a value sealed
        // for one slot is refused in another.
        preferences.edit().putString("slot_4", preferences.getString("slot_3", "")).commit();
        assertEquals("", NativeLoginStore.read(4));

        // An empty write succeeds and then reads back as empty.
        assertTrue(NativeLoginStore.write(3, ""));
        assertEquals("", NativeLoginStore.read(3));
    }
}
