/*
 * Keeps one process-wide registry of profiles, keyed by a UUID derived from the name. The
 * constructor registers each new instance and replaces any earlier profile with the same name. get
 * reads the registry under the same lock.
 */
package de.blinkt.mashang6;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;

/**
 * A VPN profile. Its UUID is derived from its name, so each new VpnProfile("mashang6") has the same
 * UUID, and LaunchVPN finds the profile again from the UUID that it is handed.
 */
public class VpnProfile {
    private static final HashMap<UUID, VpnProfile> profiles = new HashMap<UUID, VpnProfile>();

    public final String mName;
    private final UUID mUuid;

    public VpnProfile(String name) {
        mName = name;
        // The UUID is name-based (MD5) from the UTF-8 bytes of the name, so equal names always
        // give equal keys.
        mUuid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        synchronized (profiles) {
            profiles.put(mUuid, this);
        }
    }

    public UUID getUUID() {
        return mUuid;
    }

    /**
     * @return the profile with this UUID, or null when none has been made
     */
    public static VpnProfile get(String uuid) {
        synchronized (profiles) {
            return profiles.get(UUID.fromString(uuid));
        }
    }
}
