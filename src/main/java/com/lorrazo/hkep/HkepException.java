/*
 * Unchecked exception for the app that can carry an error code and a flag, true unless a
 * constructor says otherwise, that callers can read back. Some constructors take only a message
 * and a cause and leave the code null. Since it extends RuntimeException, methods may declare it
 * without forcing callers to catch it.
 */
package com.lorrazo.hkep;

    public class HkepException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private String errorCode;
        private boolean propertiesKey = true;

        /**
         * The argument becomes only the exception message; getErrorCode returns null for
         * exceptions built this way.
         */
        public HkepException(String errorCode) {
            super(errorCode);
        }

        public HkepException(String errorCode, String extraInfo, Throwable t, boolean propertiesKey) {
            super(extraInfo, t);
            setErrorCode(errorCode);
            setPropertiesKey(propertiesKey);
        }

        public HkepException(String errorCode, String extraInfo,boolean propertiesKey) {
            super(extraInfo);
            setErrorCode(errorCode);
            setPropertiesKey(propertiesKey);
        }

        /**
         * Leaves errorCode null and propertiesKey at its default of true.
         */
        public HkepException(String extraInfo, Throwable t) {
            super(extraInfo, t);
        }

        /**
         * Delegates with propertiesKey true, keeping the code separate from the message text.
         */
        public HkepException(String errorCode, String extraInfo) {
            this(errorCode, extraInfo, true);
        }

        public HkepException(String errorCode, String extraInfo, Throwable t) {
            this(errorCode, extraInfo, t, true);
        }

        public String getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(String errorCode) {
            this.errorCode = errorCode;
        }

        public boolean isPropertiesKey() {
            return propertiesKey;
        }

        public void setPropertiesKey(boolean propertiesKey) {
            this.propertiesKey = propertiesKey;
        }
}
