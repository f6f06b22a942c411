// Stand-in for the platform class kd.bos.entity.EntityTypeUtil.
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EntityTypeUtil {

    /**
     * Fields are guessed from the values of stored records here, so an entity with no records
     * gives none, while the platform reads them from the entity's metadata.
     */
    public List<FilterField> getFilterFields(MainEntityType entityType) {
        Map<String, IDataEntityProperty> props = new LinkedHashMap<>();
        for (DynamicObject record : BusinessDataServiceHelper.load(entityType.getName(), "id", new QFilter[0])) {
            record.getValues().forEach((key, value) -> {
                if (value instanceof DynamicObject) {
                    props.putIfAbsent(key + ".number", () -> key + ".number");
                    props.putIfAbsent(key + ".name", () -> key + ".name");
                } else if (value instanceof Date) {
                    props.putIfAbsent(key, new DateTimeProp(key));
                } else if (value instanceof BigDecimal) {
                    props.putIfAbsent(key, new DecimalProp(key));
                } else if (value instanceof Boolean) {
                    props.putIfAbsent(key, new BooleanProp(key));
                } else if (!(value instanceof DynamicObjectCollection)) {
                    props.putIfAbsent(key, () -> key);
                }
            });
        }
        List<FilterField> fields = new ArrayList<>();
        props.forEach((name, prop) -> fields.add(new FilterField(name, prop)));
        return fields;
    }
}
