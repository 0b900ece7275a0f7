/*
 * Holds the access-control and custom-setting metadata of a data item, and merges incoming changes
 * into it. DataProperty keeps an owner, an optional public entry, per-user and per-group entry
 * maps, and a map of Custom settings. Each entry carries a timestamp, and the update methods
 * change an entry only when Ace.update or Custom.update accepts the incoming value. toBytes and
 * fromBytes read and write the same fields in the same order. Their forOp flag picks a compact
 * form that leaves out the timestamps and moves the owner to an optional trailing section.
 * getPermission, isReadable and isWritable decide access from the public entry, the caller's
 * per-user entry, the user type and ownership.
 */
package com.naver.kaleido;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import com.naver.kaleido.PrivDeserializer.Deserializer;
import com.naver.kaleido.PrivDeserializer.DeserializerBuilder;
import com.naver.kaleido.PrivKaleidoAce.Ace;
import com.naver.kaleido.PrivPermission.FullPermission;
import com.naver.kaleido.PrivSerializer.Serializer;
import com.naver.kaleido.PrivSerializer.SerializerBuilder;
import com.naver.kaleido.PrivTimestamp.Timestamp;
import com.naver.kaleido.PrivUid.Dtuid;

class PrivDataProperty {
    /**
     * One named setting value paired with the timestamp of its last accepted write, so concurrent
     * writes resolve to the one with the later timestamp.
     */
    public static class Custom {
        public String config;
        public Timestamp ts;

        public Custom(@Nonnull String config, @Nonnull Timestamp ts) {
            this.config = config;
            this.ts = ts;
        }

        public boolean update(String config, Timestamp ts) {
            boolean updated = false;
            // Only a strictly later incoming timestamp replaces the value; an equal or earlier one
            // leaves config and ts untouched and returns false, so replaying the same write twice
            // reports no change the second time.
            if (this.ts.compareTo(ts) < 0) {
                this.config = config;
                this.ts = ts;
                updated = true;
            }
            return updated;
        }

        /**
         * Overwrites unconditionally; updateCustom uses this to stamp an incoming item with a
         * shared timestamp before merging it.
         */
        public void setTimestamp(Timestamp ts) {
            this.ts = ts;
        }

        @Override
        public boolean equals(Object obj) {
            boolean result = true;
            if (this == obj) {
            } else {
                if (!(obj instanceof Custom)) {
                    result = false;
                } else {
                    Custom custom = (Custom) obj;
                    // Both the value and its timestamp must match; the same config written at two
                    // different times is not equal.
                    if (!config.equals(custom.config)) result = false;
                    else if (!ts.equals(custom.ts)) result = false;
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            assert false: "hashCode not designed";
            return -1; // any arbitrary constant will do
        }

        @Override
        public String toString() {
            // Renders as value@timestamp, which is how entries appear inside
            // DataProperty.toString.
            return config + "@" + ts;
        }
    }

    /**
     * A null ACL or custom map means "no entries"; the update methods create the maps lazily on
     * first write.
     */
    public static class DataProperty implements Cloneable {
        private Map<Dtuid, Ace> permittedUserAcl;
        private Map<Dtuid, Ace> groupAcl;
        private Ace publicAce;
        private Map<String, Custom> custom;
        /**
         * The default is always replaced by the constructors, so owner is Dtuid.nullOne only when
         * a caller passes it (fromBytes does for op payloads without an owner).
         */
        private Dtuid owner = Dtuid.nullOne;

        public DataProperty(
                Dtuid owner,
                Ace publicAce,
                Map<Dtuid, Ace> permittedUserAcl,
                Map<Dtuid, Ace> groupAcl,
                Map<String, Custom> custom) {
            this.owner = owner;
            this.publicAce = publicAce;
            this.permittedUserAcl = permittedUserAcl;
            this.groupAcl = groupAcl;
            this.custom = custom;
        }

        public DataProperty(
                Dtuid owner,
                Ace publicAce) {
            // Leaves both ACL maps and the custom map null until the first update creates them.
            this(owner, publicAce, null, null);
        }

        public DataProperty(
                Dtuid owner,
                Ace publicAce,
                Map<Dtuid, Ace> permittedUserAcl,
                Map<Dtuid, Ace> groupAcl) {
            this(owner, publicAce, permittedUserAcl, groupAcl, null);
        }

        static DataProperty createForTest() {
            // Public entry that lets everyone read and write, stamped with the oldest timestamp.
            Ace publicAce = new Ace(PublicPermission.ALL_READ_WRITE_LOGIN_READ_WRITE, Timestamp.oldest);
            return new DataProperty(Dtuid.nullOne, publicAce);
        }

        /**
         * Layout is a count followed, per entry, by the id, the permission code and (full form
         * only) the timestamp. A null map is written as count 0, exactly like an empty one.
         */
        private static void encodeAcl(Serializer serializer, Map<Dtuid, Ace> aclMap, boolean forOp) {
            if (aclMap != null) {
                serializer.write(aclMap.size());
                for (Dtuid dtuid : aclMap.keySet()) {
                    serializer.write(dtuid);
                    Ace ace = aclMap.get(dtuid);
                    serializer.write(ace.getCode());
                    if (!forOp) {
                        serializer.write(ace.getTimestamp());
                    }
                }
            } else {
                serializer.write(0); // map size = 0
            }
        }

        /**
         * Same layout as encodeAcl: count, then key, value and (full form only) timestamp per
         * entry.
         */
        private static void encodeCustom(Serializer serializer, Map<String, Custom> customMap, boolean forOp) {
            if (customMap != null) {
                serializer.write(customMap.size());
                for (String key : customMap.keySet()) {
                    serializer.write(key);
                    serializer.write(customMap.get(key).config);
                    if (!forOp) {
                        serializer.write(customMap.get(key).ts);
                    }
                }
            } else {
                serializer.write(0); // map size = 0
            }
        }

        /**
         * Reads fields in the order toBytes writes them: owner (full form only), a presence byte
         * and the public entry, user ACL, group ACL, custom map, then the optional trailing owner
         * (op form only). An encoded count of 0 comes back as a null map, not an empty one.
         */
        static DataProperty fromBytes(byte[] encoded, boolean forOp) {
            Deserializer deserializer = DeserializerBuilder.getDefault(encoded);
            Dtuid ownerForState = forOp ? Dtuid.nullOne : deserializer.readDtuid();
            Ace publicAce = null;
            if (deserializer.readByte() == 1) {
                publicAce = deserializer.readPublicAce();
            }
            Map<Dtuid, Ace> permittedUserAcl = decodeAcl(deserializer, forOp);
            Map<Dtuid, Ace> groupAcl = decodeAcl(deserializer, forOp);
            Map<String, Custom> custom = decodeCustom(deserializer, forOp);
            Dtuid ownerForOp = decodeOwner(deserializer, forOp);
            // In the full form decodeOwner always returns null, so the leading owner is kept. In
            // the op form without an owner section the result is Dtuid.nullOne.
            if (ownerForOp == null) ownerForOp = ownerForState;
            return new DataProperty(ownerForOp, publicAce, permittedUserAcl, groupAcl, custom);
        }

        private static Dtuid decodeOwner(Deserializer deserializer, boolean forOp) {
            // The hasMore check lets an op payload end right after the custom section; it then
            // decodes with no owner.
            if (forOp && deserializer.hasMore()) {
                // A flag of 1 means a Dtuid follows; any other value means no owner.
                boolean hasOwner = deserializer.readInt() == 1 ? true : false;
                if (hasOwner) {
                    return deserializer.readDtuid();
                }
            }

            return null;
        }

        /**
         * A count of zero or less yields null instead of an empty map. Op-form entries carry only
         * a permission code byte, so they get Timestamp.oldest.
         */
        private static Map<Dtuid, Ace> decodeAcl(Deserializer deserializer, boolean forOp) {
            Map<Dtuid, Ace> map = null;
            int numOfItems = deserializer.readInt();
            if (numOfItems > 0) {
                map = new HashMap<Dtuid, Ace>();
                for (int i = 0; i < numOfItems; i++) {
                    Ace ace;
                    Dtuid dtuid = deserializer.readDtuid();
                    if (forOp) {
                        FullPermission permission = FullPermission.fromCode(deserializer.readByte());
                        ace = new Ace(permission, Timestamp.oldest);
                    } else {
                        ace = deserializer.readAce();
                    }
                    map.put(dtuid, ace);
                }
            }
            return map;
        }

        /**
         * Op-form settings get Timestamp.oldest, because the compact form writes no timestamps.
         */
        private static Map<String, Custom> decodeCustom(Deserializer deserializer, boolean forOp) {
            Map<String, Custom> map = null;
            int numOfItems = deserializer.readInt();
            if (numOfItems > 0) {
                map = new HashMap<String, Custom>();
                for (int i = 0; i < numOfItems; i++) {
                    String key = deserializer.readString();
                    String value = deserializer.readString();
                    Timestamp ts;
                    if (!forOp) {
                        ts = deserializer.readTimestamp();
                    } else {
                        ts = Timestamp.oldest;
                    }
                    map.put(key, new Custom(value, ts));
                }
            }
            return map;
        }

        byte[] toBytes(boolean forOp) {
            Serializer writer = SerializerBuilder.getDefault();
            if (!forOp) {
                writer.write(owner);
            }

            // The presence byte lets fromBytes decode a null public entry; it must stay in step
            // with the readByte check there.
            if (publicAce != null) {
                writer.write((byte) 1);
                writer.write(publicAce);
            } else {
                writer.write((byte) 0);
            }

            encodeAcl(writer, permittedUserAcl, forOp);
            encodeAcl(writer, groupAcl, forOp);
            encodeCustom(writer, custom, forOp);
            // Written last so the op form can be read with or without this trailing section.
            encodeOwner(writer, owner, forOp);
            return writer.finish();
        }

        /**
         * Writes nothing in the full form, because toBytes already wrote the owner at the start of
         * the stream.
         */
        private void encodeOwner(Serializer serializer, Dtuid owner, boolean forOp) {
            if (forOp) {
                if (owner != null) {
                    serializer.write((byte) 1);
                    serializer.write(owner);
                } else {
                    serializer.write((byte) 0);
                }
            }
        }

        /**
         * Write access wins over read. Write comes from being MASTER or the owner, from a public
         * grant to all users, from a public grant to logged-in users when not ANONYMOUS, or from a
         * READ_WRITE per-user entry. For example, an ANONYMOUS caller with a login-only public
         * grant and a READ user entry gets READ.
         */
        public PrivPermission.FullPermission getPermission(Dtuid uid, UserType userType) {
            PublicPermission publicPerm = (publicAce != null) ? PublicPermission.fromCode(publicAce.getCode()) : null;
            Ace permittedAce = (permittedUserAcl != null) ? permittedUserAcl.get(uid) : null;
            FullPermission permittedPerm = (permittedAce != null) ? FullPermission.fromCode(permittedAce.getCode()) : null;

            // owner must be non-null here, since equals is called on it.
            boolean isManageable = (userType.equals(UserType.MASTER)) || owner.equals(uid);
            boolean isLoggedIn = !userType.equals(UserType.ANONYMOUS);
            boolean isWritable = (isManageable)
                                 || (publicPerm != null && publicPerm.hasAllUsersWritePermission())
                                 || (isLoggedIn && publicPerm != null && publicPerm.hasAllLoginUsersWritePermission())
                                 || (permittedPerm == FullPermission.READ_WRITE);
            boolean isReadable = (publicPerm != null && publicPerm.hasAllUsersReadPermission())
                                 || (isLoggedIn && publicPerm != null && publicPerm.hasAllLoginUsersReadPermission())
                                 || (permittedPerm == FullPermission.READ);

            if (isWritable) return FullPermission.READ_WRITE;
            else if (isReadable) return FullPermission.READ;
            else return FullPermission.NONE;
        }

        /**
         * MASTER is always allowed. Other users are checked against the public entry first, then
         * any per-user entry other than NONE, and finally ownership, returning as soon as one
         * grants access.
         */
        public boolean isReadable(Dtuid user, UserType userType) {
            // DISCUSS: AllLoginUser는 AnonymousAccount 제외이지만, AllUser는 임의기준 이므로 Anonymous 포함한다.
            boolean readable = true;
            if (!userType.equals(UserType.MASTER)) {
                if (publicAce != null) {
                    PublicPermission permission = PublicPermission.fromCode(publicAce.getCode());
                    // && binds tighter than ||, so the logged-in grant is applied only when the
                    // caller is not ANONYMOUS.
                    if (permission.hasAllUsersReadPermission()
                            || permission.hasAllLoginUsersReadPermission() && !userType.equals(UserType.ANONYMOUS))
                        return readable;
                }
                if (permittedUserAcl != null) {
                    Ace ace = permittedUserAcl.get(user);
                    if (ace != null) {
                        FullPermission permission = FullPermission.fromCode(ace.getCode());
                        if (permission != FullPermission.NONE) return readable;
                    }
                }
                readable = owner.equals(user);
            }
            return readable;
        }

        /**
         * Same order as isReadable, but a per-user entry grants access only when it is READ_WRITE.
         */
        public boolean isWritable(Dtuid user, UserType userType) {
            boolean writable = true;
            if (!userType.equals(UserType.MASTER)) {
                if (publicAce != null) {
                    PublicPermission permission = PublicPermission.fromCode(publicAce.getCode());
                    if (permission.hasAllUsersWritePermission()
                            || permission.hasAllLoginUsersWritePermission() && !userType.equals(UserType.ANONYMOUS))
                        return writable;
                }
                if (permittedUserAcl != null) {
                    Ace ace = permittedUserAcl.get(user);
                    if (ace != null) {
                        FullPermission permission = FullPermission.fromCode(ace.getCode());
                        if (permission == FullPermission.READ_WRITE) return writable;
                    }
                }
                writable = owner.equals(user);
            }
            return writable;
        }

        /**
         * A null argument changes nothing and returns false. A non-null ts is first written into
         * the caller's Ace, replacing its timestamp. With no current public entry a new one is
         * built and true is returned; otherwise the result of Ace.update decides.
         */
        public boolean updatePublicAce(Ace publicAce, Timestamp ts) {
            boolean result;
            if (publicAce == null) {
                result = false;
            } else {
                if (ts != null) { publicAce.setTimestamp(ts); }
                if (this.publicAce == null)  {
                    this.publicAce = new Ace(PublicPermission.fromCode(publicAce.getCode()), publicAce.getTimestamp());
                    result = true;
                } else {
                    result = this.publicAce.update(
                        PublicPermission.fromCode(publicAce.getCode()),
                        publicAce.getTimestamp());
                }
            }
            return result;
        }

        /**
         * Merges each entry, then deletes from the caller's map every entry that did not change
         * state, so on return aclMap holds only the accepted changes. For example, with a accepted
         * and b rejected, b is removed and the result is true.
         */
        public boolean updatePermittedUserAcl(Map<Dtuid, Ace> aclMap, Timestamp ts) {
            boolean result = false;
            if (aclMap != null) {
                List<Dtuid> failedOnes = new ArrayList<>();
                for (Dtuid dtuid : aclMap.keySet()) {
                    Ace ace = aclMap.get(dtuid);
                    if (ts != null) { ace.setTimestamp(ts); }
                    if (!updatePermittedUserAce(dtuid,
                            FullPermission.fromCode(ace.getCode()),
                            ace.getTimestamp())) {
                        failedOnes.add(dtuid);
                    }
                }
                // Removal happens after the loop because removing while iterating keySet would
                // throw ConcurrentModificationException.
                for (Dtuid dtuid : failedOnes) {
                    aclMap.remove(dtuid);
                }
                if (aclMap.size() > 0) result = true;
            }
            return result;
        }

        /**
         * A user with no entry yet is always inserted and reported as changed. An existing entry
         * is changed only if Ace.update accepts the new permission and timestamp.
         */
        boolean updatePermittedUserAce(Dtuid user, FullPermission permission, Timestamp ts) {
            boolean result = false;
            if (permittedUserAcl == null) permittedUserAcl = new HashMap<>();
            Ace ace = permittedUserAcl.get(user);
            if (ace != null) {
                result = ace.update(permission, ts);
            } else {
                permittedUserAcl.put(user, new Ace(permission, ts));
                result = true;
            }
            return result;
        }

        /**
         * Same contract as updatePermittedUserAcl, applied to the group map: rejected entries are
         * removed from the caller's map.
         */
        public boolean updateGroupAcl(Map<Dtuid, Ace> aclMap, Timestamp ts) {
            boolean result = false;
            if (aclMap != null) {
                List<Dtuid> failedOnes = new ArrayList<>();
                for (Dtuid dtuid : aclMap.keySet()) {
                    Ace ace = aclMap.get(dtuid);
                    if (ts != null) { ace.setTimestamp(ts); }
                    if (!updateGroupAce(dtuid,
                            FullPermission.fromCode(ace.getCode()),
                            ace.getTimestamp())) {
                        failedOnes.add(dtuid);
                    }
                }
                for (Dtuid dtuid : failedOnes) {
                    aclMap.remove(dtuid);
                }
                if (aclMap.size() > 0) result = true;
            }
            return result;
        }

        /**
         * Mirrors updatePermittedUserAce for groups: a new group is always inserted, and an
         * existing one defers to Ace.update.
         */
        boolean updateGroupAce(Dtuid group, FullPermission permission, Timestamp ts) {
            boolean result = false;
            if (groupAcl == null) groupAcl = new HashMap<>();
            Ace ace = groupAcl.get(group);
            if (ace != null) {
                result = ace.update(permission, ts);
            } else {
                groupAcl.put(group, new Ace(permission, ts));
                result = true;
            }
            return result;
        }

        /**
         * Same contract as the ACL updates: items that Custom.update rejects are removed from the
         * caller's map, and true means at least one was applied.
         */
        public boolean updateCustom(Map<String, Custom> custom, Timestamp ts) {
            boolean result = false;
            if (custom != null) {
                List<String> failedOnes = new ArrayList<>();
                for (String key : custom.keySet()) {
                    Custom item = custom.get(key);
                    // After this, item.ts below is the shared ts, so every item competes against
                    // the stored values with the same timestamp.
                    if (ts != null) { item.setTimestamp(ts); }
                    if (!updateCustomItem(key, item.config, item.ts)) {
                        failedOnes.add(key);
                    }
                }
                for (String key : failedOnes) {
                    custom.remove(key);
                }
                if (custom.size() > 0) result = true;
            }
            return result;
        }

        /**
         * A new key is always inserted. An existing key changes only when ts is strictly later
         * than the stored one.
         */
        boolean updateCustomItem(String key, String value, Timestamp ts) {
            boolean result = false;
            if (this.custom == null) this.custom = new HashMap<>();
            Custom kv = custom.get(key);
            if (kv != null) {
                result = kv.update(value, ts);
            } else {
                custom.put(key, new Custom(value, ts));
                result = true;
            }
            return result;
        }

        /**
         * Rejects null and Dtuid.nullOne. Any other id replaces the owner with no timestamp check.
         */
        public boolean updateOwner(Dtuid owner) {
            boolean updated;
            if (owner == null
                    || owner.equals(Dtuid.nullOne)) {
                updated = false;
            } else {
                setOwner(owner);
                updated = true;
            }
            return updated;
        }

        public Dtuid getOwner() {
            return owner;
        }

        public void setOwner(Dtuid owner) {
            this.owner = owner;
        }

        public Ace getPublicAce() {
            return publicAce;
        }

        /**
         * Returns the stored map itself, possibly null, so changes made through it change this
         * object.
         */
        public Map<Dtuid, Ace> getPermittedUserAcl() {
            return permittedUserAcl;
        }

        public Map<Dtuid, Ace> getGroupAcl() {
            return groupAcl;
        }

        public Map<String, Custom> getCustom() {
            return custom;
        }

        /**
         * Returns the setting's value without its timestamp, or null when there is no map or no
         * such key.
         */
        public String getCustom(String key) {
            String ret = null;
            if (custom != null) {
                Custom val = custom.get(key);
                if (val != null) ret = val.config;
            }
            return ret;
        }

        @Override
        public String toString() {
            return "{" +
                    "owner=" + owner +
                    ", publicAce=" + publicAce +
                    ", permittedUserAcl=" + permittedUserAcl +
                    ", groupAcl=" + groupAcl +
                    ", custom=" + custom + '}';
        }

        @Override
        public DataProperty clone() {
            // Each Ace is cloned into a new map, so updating the clone's entries leaves this
            // object's entries unchanged.
            Map<Dtuid, Ace> cloneUserAcl = null;
            if (this.permittedUserAcl != null) {
                cloneUserAcl = new HashMap<Dtuid, Ace>();
                for (Map.Entry<Dtuid, Ace> entry : this.permittedUserAcl.entrySet()) {
                    cloneUserAcl.put(entry.getKey(), entry.getValue().clone());
                }
            }
            Map<Dtuid, Ace> cloneGroupAcl = null;
            if (this.groupAcl != null) {
                cloneGroupAcl = new HashMap<Dtuid, Ace>();
                for (Map.Entry<Dtuid, Ace> entry : this.groupAcl .entrySet()) {
                    cloneGroupAcl.put(entry.getKey(), entry.getValue().clone());
                }
            }

            return new DataProperty(owner, publicAce != null ? publicAce.clone() : null, cloneUserAcl, cloneGroupAcl);
        }

        /**
         * Compares owner, public entry, both ACL maps and the custom entries. A null map and an
         * empty map count as different.
         */
        @Override
        public boolean equals(Object o) {
            boolean result = true;
            if (this == o) {
            } else if (o instanceof DataProperty) {
                DataProperty that = (DataProperty) o;
                if (!owner.equals(that.owner)) {
                    result = false;
                } else if (publicAce != null ? !publicAce.equals(that.publicAce) : that.publicAce != null) {
                    result = false;
                } else if (permittedUserAcl != null ?
                        !permittedUserAcl.equals(that.permittedUserAcl) :
                        that.permittedUserAcl != null) {
                    result = false;
                } else if (groupAcl != null ? !groupAcl.equals(that.groupAcl) : that.groupAcl != null) {
                    result = false;
                } else if (custom != null) {
                    // Entry sets compare values through Custom.equals, so both the value and its
                    // timestamp must match.
                    if (that.custom == null || !custom.entrySet().equals(that.custom.entrySet())) result = false;
                } else {
                    if (that.custom != null) {
                        result = false;
                    }
                }
            } else {
                result = false;
            }
            return result;
        }

        @Override
        public int hashCode() {
            // Combines the same fields as equals with the usual multiply-by-31 pattern. owner must
            // be non-null.
            int result = owner.hashCode();
            result = 31 * result + (publicAce != null ? publicAce.hashCode() : 0);
            result = 31 * result + (permittedUserAcl != null ? permittedUserAcl.hashCode() : 0);
            result = 31 * result + (groupAcl != null ? groupAcl.hashCode() : 0);
            result = 31 * result + (custom != null ? custom.hashCode() : 0);
            return result;
        }
    }
}
