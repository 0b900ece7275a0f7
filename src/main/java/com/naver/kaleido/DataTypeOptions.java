package com.naver.kaleido;

import javax.annotation.Nonnull;

/**
 * Immutable options for a data type; build one through Builder. Both fields stay null unless set,
 * meaning no value was chosen.
 */
public final class DataTypeOptions {

    private final KaleidoAcl acl;
    private final Integer maxPullOperationSize;

    public DataTypeOptions() {
        this(new Builder());
    }

    /*package*/ DataTypeOptions(final Builder builder) {
        this.acl = builder.acl;
        this.maxPullOperationSize = builder.maxPullOperationSize;
    }

    public KaleidoAcl getAcl() {
        return acl;
    }

    public Integer getMaxPullOperationSize() {
        return maxPullOperationSize;
    }

    public static class Builder {

        private KaleidoAcl acl;
        private Integer maxPullOperationSize;

        public Builder() {
            this.acl = null;
            this.maxPullOperationSize = null;
        }

        /**
         * Copies the ACL reference; setPublicAcl replaces it with a changed copy, so the origin
         * keeps its ACL.
         */
        public Builder(@Nonnull final DataTypeOptions origin) {
            this.acl = origin.acl;
            this.maxPullOperationSize = origin.maxPullOperationSize;
        }

        public Builder setAcl(@Nonnull final KaleidoAcl acl) {
            if (acl == null) {
                throw new NullPointerException("KaleidoAcl is null");
            }
            this.acl = acl;
            return this;
        }

        public Builder setPublicAcl(@Nonnull final PublicPermission perm) {
            if (perm == null) {
                throw new NullPointerException("PublicPermission cannot be null");
            }

            // With no ACL yet, one is created from the permission; otherwise the permission is set
            // on a copy of the ACL held, which may be shared with built options.
            if (this.acl == null) {
                this.acl = KaleidoAcl.create(perm);
            } else {
                this.acl = new KaleidoAcl(this.acl);
                this.acl.setPublicPermission(perm);
            }
            return this;
        }

        public Builder setMaxPullOperationSize(@Nonnull final Integer maxPullOperationSize) {
            if (maxPullOperationSize == null) {
                throw new NullPointerException("MaxPullOperationSize cannot be null");
            }

            // A value below the minimum or above the maximum throws.
            if ((maxPullOperationSize < Config.Kaleido.getMinPullOperationSize()
                    || maxPullOperationSize > Config.Kaleido.getMaxPullOperationSize()) == true) {

                throw new KaleidoRuntimeException(
                        String.format("Available size of operation pulling from server should be between %d and %d",
                                Config.Kaleido.getMinPullOperationSize(), Config.Kaleido.getMaxPullOperationSize())
                );
            }

            this.maxPullOperationSize = maxPullOperationSize;
            return this;
        }

        public DataTypeOptions build() {
            return new DataTypeOptions(this);
        }
    }
}
