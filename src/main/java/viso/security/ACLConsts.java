/*
 * Defines permission flags as int bit values on enum constants, plus two mode codes for combining
 * a group's permissions; a static map turns an int back into a constant.
 */
package viso.security;

import java.util.HashMap;
import java.util.Map;

public class ACLConsts {

    public static int ACL_ALL = 1;//all permissions for a group must be satisfied
    public static int ACL_ANY = 2;

    public enum PermissionsAC1 {
        REMOTE_VIEW(1),
        REMOTE_TOUCH(2),
        /**
         * REMOTE is 1 | 2 = 3, so it covers both the view and the touch bits.
         */
        REMOTE(REMOTE_VIEW.getValue() | REMOTE_TOUCH.getValue()),
        SETTINGS(4),
        POWER(8),
        SMARTRECOVERY(4),
        TRIGGERCOMMAND(4),
        WORKFLOW(64),
        USAGEREPORT(1 << 21),
        LOCATE(256),
        MANAGEAPPS(512),
        POLICIES(1024),
        VPP_INSTALL(4),
        MESSAGE(4),
        LOCK(1 << 13),
        REMOTEEXEC(1 << 14),
        ADVMSG(1 << 15),
        ADHOCSESSION(1<<24),
        INSTALL(1 << 17),
        WOL(8),
        DEPPROFILE(4),
        FILES(1 << 20),
        TELEMETRY(1 << 21),
        FOTA(1 << 22),
        DEVICE_LIST_MANAGE(1 << 24),
        PACKAGE_ENABLE_DISABLE(1 << 25),
        PACKAGE_MANAGE(1 << 25),
        IOS_CUSTOM_PLIST(4),
        COMMAND_RESULTS(1 << 26),
        ACCOUNT_CONFIG(1 << 28),
        WORKFLOW_EDIT(1 << 12),
        WIPE(1 << 29),
        BILLING(1<< 30),
        /**
         * 1 << 31 overflows into the sign bit, so this value is Integer.MIN_VALUE.
         */
        GROUP_EDIT(1<< 31),
        SHOB_ZERO_TOUCH(16),
        MANAGE_DEVICE_USERS(1 << 11),
        TERMINAL(1 << 5),
        PROFILES(1 << 7),
        PROFILE_PRIORITY(1 << 23),
        DEVICE_TAG_EDIT(1 << 27);


        private static Map map = new HashMap();

        static {
            // Runs after all constants exist; where several share a value (4, 8, 1 << 21, 1 << 24,
            // 1 << 25), the later put wins, so 4 maps to IOS_CUSTOM_PLIST.
            for (PermissionsAC1 st : PermissionsAC1.values()) {
                map.put(st.value, st);
            }
        }

        /**
         * The int is boxed to Integer for the lookup; a value with no constant, such as 5, yields
         * null.
         */
        public static PermissionsAC1 valueOf(int st) {
            return (PermissionsAC1) map.get(st);
        }

        private int value;

        private PermissionsAC1(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }


}
