// Stand-in for the platform class kd.bos.base.AbstractBasePlugIn.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
