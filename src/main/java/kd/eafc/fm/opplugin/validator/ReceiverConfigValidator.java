/*
 * Validates each receiver configuration entity in two checks. When the reception plan is "4", the
 * entryentity grid must have rows. Across all rows, no two may share an applicable business type,
 * and at most one row may be one that is not packed by business type. Each failure is recorded as
 * a fatal error message against that entity.
 */
package kd.eafc.fm.opplugin.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ReceiverConfigValidator extends AbstractValidator {

    /**
     * Reception plan value that makes the entryentity grid mandatory in checkEntryMustInput.
     */
    public static final String EAFC_RECEPTION_PLAN_4 = "4";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            this.checkEntryMustInput(dataEntity);
            // Both checks run for every entity, so one entity can receive a required-input error
            // and a duplicate error together.
            this.checkEntryData(dataEntity);
        }
    }

    /**
     * 校验必录
     * @param dataEntity
     */
    private void checkEntryMustInput(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        final String eafcReceptionPlan = dynamicObject.getString("eafc_reception_plan");
        if(EAFC_RECEPTION_PLAN_4.equals(eafcReceptionPlan)){
            // 封装方案是必录，当选择方案四的时候
            DynamicObjectCollection coll = dynamicObject.getDynamicObjectCollection("entryentity");
            // An empty grid under plan "4" adds one fatal error; under any other plan the grid may
            // stay empty.
            if(coll.isEmpty()){
                String msg = "请选择封装方案。";
                this.addFatalErrorMessage(dataEntity, msg);
            }
        }
    }

    /**
     * 校验明细数据
     * @param dataEntity
     */
    private void checkEntryData(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        DynamicObjectCollection coll = dynamicObject.getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> map = new HashMap<>(coll.size());
        int cnt = 0;
        for(int index = 0; index < coll.size(); index++){
            DynamicObject entry = coll.get(index);
            boolean isPackBybsType = entry.getBoolean("packscheme.ispackbybstype");
            if(isPackBybsType){
                String businessTypeId = entry.getString("packscheme.businesstype.id");
                // Rows are keyed by business type id, so rows typed X, Y, X fail on the third row.
                // The early return stops at this first duplicate, so this check adds at most one
                // error per entity.
                if(map.containsKey(businessTypeId)){
                    String msg = "不可重复选择相同“适用分类”的方案。";
                    this.addFatalErrorMessage(dataEntity, msg);
                    return;
                }else{
                    map.put(businessTypeId, entry);
                }
            }else{
                // 统一封装
                cnt++;
            }
        }
        // Rows not packed by business type count as one shared class, so two such rows are
        // reported with the same duplicate message.
        if(cnt > 1){
            String msg = "不可重复选择相同“适用分类”的方案。";
            this.addFatalErrorMessage(dataEntity, msg);
        }
    }




}
