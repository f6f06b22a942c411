// Stand-in for the platform class kd.bos.entity.botp.runtime.ConvertOperationResult.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConvertOperationResult {

    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<Object> targetBillIds = new ArrayList<>();

    public boolean isSuccess() {
        return billReports.stream().allMatch(SourceBillReport::isSuccess);
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public List<Object> getTargetBillIds() {
        return targetBillIds;
    }

    /** The saved target bills, handed to the provider to fill their referenced records. */
    public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], DynamicObjectType> provider,
                                                     MainEntityType targetType) {
        DynamicObject[] targets = BusinessDataServiceHelper.load(targetBillIds.toArray(), targetType);
        provider.accept(targets, targetType);
        return new ArrayList<>(Arrays.asList(targets));
    }
}
