package de.obvivex.tksuitees.database;

/**
 * Column lists of the synced tables (see {@link DatabaseHelper}). The screens read the columns by
 * index, so the order must stay as is.
 */
public final class SyncContract {

    private SyncContract() {
    }

    /**
     * Columns of the diversions table.
     */
    public static final class DiversionColumns {
        public static final String[] PROJECTION = {
                "_id", "account_id", "active", "mode", "objectId", "source", "sourceCallGroupName",
                "sourceExtension", "sourceUserUUID", "target", "targetCallGroupName", "targetExtension",
                "targetType", "targetUserUUID", "targetDescription", "targetContactId", "targetContactName"
        };

        private DiversionColumns() {
        }
    }

    /**
     * Columns of the multifunctions table.
     */
    public static final class SyncColumns {
        public static final String[] COLUMNS = {
                "_id", "account_id", "state", "name", "id", "favorite"
        };

        private SyncColumns() {
        }
    }
}
