/*
 * Describes one node of a package structure configuration: its type, how it is named, its
 * extension and template, whether it repeats, whether metadata is written into it, and an optional
 * link to a business type. toEntity copies these values from a record, and PackSchemeConfigEntity
 * holds a list of these objects.
 */
package kd.eafc.fm.model;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageStructureConfigEntity {
    private Long id;
    private Long pid;
    //包结构类型
    private String type;
    //命名方式
    private String namingMethod;
    //包名
    private String packName;
    //后缀类型
    private String extension;
    //是否循环
    private boolean isCycle;
    //模板
    private String tpl;
    //命名逻辑
    private String namingLogic;
    //关联业务类型
    private String associatedBsType;
    //关联业务类型ID
    private String eafcBillId;
    //是否写入元数据
    private boolean isWriteMetadata;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getPid() {
        return pid;
    }

    public void setPid(Long pid) {
        this.pid = pid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isCycle() {
        return isCycle;
    }

    public void setCycle(boolean cycle) {
        isCycle = cycle;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getPackName() {
        return packName;
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }

    public String getNamingMethod() {
        return namingMethod;
    }

    public void setNamingMethod(String namingMethod) {
        this.namingMethod = namingMethod;
    }

    public String getTpl() {
        return tpl;
    }

    public void setTpl(String tpl) {
        this.tpl = tpl;
    }

    public String getNamingLogic() {
        return namingLogic;
    }

    public void setNamingLogic(String namingLogic) {
        this.namingLogic = namingLogic;
    }

    public String getAssociatedBsType() {
        return associatedBsType;
    }

    public void setAssociatedBsType(String associatedBsType) {
        this.associatedBsType = associatedBsType;
    }

    public boolean isWriteMetadata() {
        return isWriteMetadata;
    }

    public void setWriteMetadata(boolean writeMetadata) {
        isWriteMetadata = writeMetadata;
    }

    public String getEafcBillId() {
        return eafcBillId;
    }

    public void setEafcBillId(String eafcBillId) {
        this.eafcBillId = eafcBillId;
    }

    /**
     * Builds the entity from one structure record. Flags come from getBoolean, and strings are
     * copied as read, so blank values stay blank.
     */
    public static PackageStructureConfigEntity toEntity(DynamicObject dy) {
        PackageStructureConfigEntity entity = new PackageStructureConfigEntity();
        entity.setId(dy.getLong("id"));
        entity.setPid(dy.getLong("pid"));
        entity.setType(dy.getString("type"));
        entity.setNamingMethod(dy.getString("namingmethod"));
        entity.setPackName(dy.getString("packname"));
        entity.setExtension(dy.getString("extension"));
        entity.setCycle(dy.getBoolean("iscycle"));
        entity.setTpl(dy.getString("tpl"));
        entity.setNamingLogic(dy.getString("naminglogic"));
        // associatedbstype is an optional reference. When it is null, both associatedBsType and
        // eafcBillId stay null; when it is present, they take its number and eafc_billid values.
        // The two are therefore either both read from the same object or both left unset.
        DynamicObject associatedBsTypeObj = dy.getDynamicObject("associatedbstype");
        if(associatedBsTypeObj != null){
            entity.setAssociatedBsType(associatedBsTypeObj.getString("number"));
            entity.setEafcBillId(associatedBsTypeObj.getString("eafc_billid"));
        }
        // iswritemetadata is read after the reference branch, so it is set whether or not a
        // business type is linked.
        entity.setWriteMetadata(dy.getBoolean("iswritemetadata"));
        return entity;
    }
}
