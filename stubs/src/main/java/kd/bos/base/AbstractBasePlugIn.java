// Stand-in for the platform class kd.bos.base.AbstractBasePlugIn: a basedata form plug-in.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
