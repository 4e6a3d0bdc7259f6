/*
 * Optional load settings, a group name and a lock flag, built once through Builder; any field left
 * unset stays null.
 */
package com.brarivo.app.jbmplay.mms;

import java.util.Objects;

public class LoadOption {

    String groupName = null;
    /**
     * A Boolean rather than boolean, so it can stay null when never set.
     */
    Boolean lock = null;

    public static class Builder {
        private LoadOption mOption = new LoadOption();
        
        public Builder setGroupName(String value) {
            assertNotCreate();
            mOption.groupName = value;
            return this;
        }

        public Builder setLock(Boolean value) {
            assertNotCreate();
            mOption.lock = value;
            return this;
        }

        /**
         * Hands out the option and nulls mOption, so any later setter or create call throws
         * IllegalStateException; each builder yields only one object.
         */
        public LoadOption create() {
            assertNotCreate();
            var result = mOption;
            mOption = null;
            return result;
        }

        private void assertNotCreate() {
            if (Objects.isNull(mOption)) {
                throw new IllegalStateException("Start option is alread created");
            }
        }
    }

    /**
     * Protected, so instances come from builder() or from subclasses.
     */
    protected LoadOption() {}

    public String getGroupName() { return groupName; }
    public Boolean getLock() { return lock; }

    public static Builder builder() {
        return new Builder();
    }
}
