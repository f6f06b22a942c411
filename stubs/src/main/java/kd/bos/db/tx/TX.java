// Stand-in for the platform class kd.bos.db.tx.TX.
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
