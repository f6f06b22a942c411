// Stand-in for the platform class kd.bos.db.tx.TXHandle.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class TXHandle implements AutoCloseable {

    private final Map<String, Map<Long, DynamicObject>> snapshot = ORM.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        // Restores an ORM snapshot; the platform rolls back the database.
        if (rollback) {
            ORM.restore(snapshot);
        }
    }
}
