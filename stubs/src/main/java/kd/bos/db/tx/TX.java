// Stand-in for the platform class kd.bos.db.tx.TX: starts a transaction on the in-memory store.
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
