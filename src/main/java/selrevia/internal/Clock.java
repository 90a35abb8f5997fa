package selrevia.internal;

/**
 * Wall-clock time in milliseconds.
 */
class Clock {
    static Timestamp now() {
        // Wall-clock time can move backwards if the system time changes.
        return new Timestamp(System.currentTimeMillis());
    }

    static class Timestamp {
        final long millis;

        Timestamp(long millis) {
            this.millis = millis;
        }

        /**
         * The millisecond value, so it can be written into JSON as it is.
         */
        @Override
        public String toString() {
            // For example, 1500 prints as 1500, with no quotes or formatting.
            return String.valueOf(millis);
        }
    }
}
