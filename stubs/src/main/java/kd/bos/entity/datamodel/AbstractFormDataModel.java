// Stand-in for the platform class kd.bos.entity.datamodel.AbstractFormDataModel.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class AbstractFormDataModel implements IDataModel {

    private DynamicObject dataEntity;
    private final Map<String, String> fieldEntries;
    private final Set<String> textFields;
    private final Map<String, Integer> currentRows = new HashMap<>();
    /**
     * Changes are reported to this one listener here, while the platform raises propertyChanged on
     * the form's plugins.
     */
    private Consumer<PropertyChangedArgs> propertyListener = e -> { };
    private int initLevel;

    public AbstractFormDataModel(DynamicObject dataEntity, Map<String, String> fieldEntries, Set<String> textFields) {
        this.dataEntity = dataEntity;
        this.fieldEntries = fieldEntries;
        this.textFields = textFields;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public void setPropertyListener(Consumer<PropertyChangedArgs> propertyListener) {
        this.propertyListener = propertyListener;
    }

    @Override
    public Object getValue(String key) {
        String entry = fieldEntries.get(key);
        return entry == null ? dataEntity.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = fieldEntries.get(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObject rowData = getEntryRowEntity(entry, row);
        return rowData == null ? null : rowData.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = fieldEntries.get(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = fieldEntries.get(key);
        DynamicObject target = entry == null ? dataEntity : getEntryRowEntity(entry, row);
        if (target == null) {
            return;
        }
        Object newValue = value != null && textFields.contains(key) ? String.valueOf(value) : resolve(key, value);
        Object oldValue = target.get(key);
        target.set(key, newValue);
        if (initLevel == 0 && !same(oldValue, newValue)) {
            final String name = key;
            propertyListener.accept(new PropertyChangedArgs(() -> name,
                    new ChangeData[]{new ChangeData(entry == null ? -1 : row, target, oldValue, newValue)}));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    private int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int row = currentRows.getOrDefault(entryKey, 0);
        return row < getEntryRowCount(entryKey) ? row : getEntryRowCount(entryKey) - 1;
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        getEntryEntity(entryKey).addNew();
        int row = getEntryRowCount(entryKey) - 1;
        setEntryCurrentRowIndex(entryKey, row);
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            getEntryEntity(entryKey).addNew();
            rows[i] = getEntryRowCount(entryKey) - 1;
        }
        return rows;
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = batchCreateNewEntryRow(entryKey, setter.getRows().size());
        for (int i = 0; i < rows.length; i++) {
            DynamicObject rowData = getEntryRowEntity(entryKey, rows[i]);
            Object[] values = setter.getRows().get(i);
            for (int f = 0; f < setter.getFields().size() && f < values.length; f++) {
                rowData.set(setter.getFields().get(f), resolve(setter.getFields().get(f), values[f]));
            }
        }
        return rows;
    }

    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel--;
    }

    private Map<String, String> basedataFields = new HashMap<>();
    private Set<String> multiBasedataFields = Set.of();

    /**
     * The basedata fields: a primary key set into one holds the record it names, as the platform loads it; the
     * primary keys set into a multi-select one become its rows, each holding its record in fbasedataid.
     */
    public void setBasedataFields(Map<String, String> basedataFields, Set<String> multiBasedataFields) {
        this.basedataFields = basedataFields;
        this.multiBasedataFields = multiBasedataFields;
    }

    private Object resolve(String key, Object value) {
        String entity = basedataFields.get(key);
        if (entity == null || value == null || value instanceof DynamicObject) {
            return value;
        }
        if (multiBasedataFields.contains(key)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key), null);
            for (Object pk : value instanceof Object[] ? (Object[]) value : new Object[]{value}) {
                rows.addNew().set("fbasedataid", kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(pk, entity));
            }
            return rows;
        }
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(value, entity);
    }
}
