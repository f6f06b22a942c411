/*
 * Describes one packing scheme: its code, name, dimension, purpose, type, business type reference,
 * signing method and flags. toEntity fills only the scalar fields and the business type from a
 * record. The list of PackageStructureConfigEntity items and the map of PackSchEntConfigEntity
 * lists stay null until a caller sets them, so a complete scheme is put together in two steps.
 */
package kd.eafc.fm.model;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class PackSchemeConfigEntity {
    private Long id;
    private String number;
    private String name;
    private String dimension;
    private String packPurpose;
    private String packType;
    private DynamicObject businessType;
    private String genByPiece;
    private boolean isDestroyed;
    private String signMethod;
    private boolean isPackByBsType;
    /**
     * Not read by toEntity; stays null unless it is set through its setter.
     */
    private String eafcBillId;
    /**
     * Not read from the record; null until setPackageStructureList is called.
     */
    private List<PackageStructureConfigEntity> packageStructureList;
    /**
     * Groups element entries into lists under Long keys; it is filled only through its setter and
     * is null after toEntity.
     */
    private Map<Long, List<PackSchEntConfigEntity>> packSchEntConfigMap;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getPackPurpose() {
        return packPurpose;
    }

    public void setPackPurpose(String packPurpose) {
        this.packPurpose = packPurpose;
    }

    public String getPackType() {
        return packType;
    }

    public void setPackType(String packType) {
        this.packType = packType;
    }

    public DynamicObject getBusinessType() {
        return businessType;
    }

    public void setBusinessType(DynamicObject businessType) {
        this.businessType = businessType;
    }

    public String getGenByPiece() {
        return genByPiece;
    }

    public void setGenByPiece(String genByPiece) {
        this.genByPiece = genByPiece;
    }

    /**
     * Two accessor pairs, isDestroyed/setDestroyed and isIsDestroyed/setIsDestroyed, read and
     * write the same field, so a value set through either pair is seen through both.
     */
    public boolean isDestroyed() {
        return isDestroyed;
    }

    public void setDestroyed(boolean destroyed) {
        isDestroyed = destroyed;
    }

    public boolean isIsDestroyed(){
        return isDestroyed;
    }

    public void setIsDestroyed(boolean isDestroyed) {
        this.isDestroyed = isDestroyed;
    }

    public String getSignMethod() {
        return signMethod;
    }

    public void setSignMethod(String signMethod) {
        this.signMethod = signMethod;
    }

    public boolean isPackByBsType() {
        return isPackByBsType;
    }

    public void setPackByBsType(boolean packByBsType) {
        isPackByBsType = packByBsType;
    }

    public String getEafcBillId() {
        return eafcBillId;
    }

    public void setEafcBillId(String eafcBillId) {
        this.eafcBillId = eafcBillId;
    }

    public List<PackageStructureConfigEntity> getPackageStructureList() {
        return packageStructureList;
    }

    public void setPackageStructureList(List<PackageStructureConfigEntity> packageStructureList) {
        this.packageStructureList = packageStructureList;
    }

    public Map<Long, List<PackSchEntConfigEntity>> getPackSchEntConfigMap() {
        return packSchEntConfigMap;
    }

    public void setPackSchEntConfigMap(Map<Long, List<PackSchEntConfigEntity>> packSchEntConfigMap) {
        this.packSchEntConfigMap = packSchEntConfigMap;
    }

    /**
     * Copies scalar columns by name, and boolean flags come from getBoolean. businesstype is
     * stored as the DynamicObject the record returns, not reduced to an id or number. isdestroyed
     * is written through setIsDestroyed, which sets the same field as setDestroyed.
     */
    public static PackSchemeConfigEntity toEntity(DynamicObject dy) {
        PackSchemeConfigEntity entity = new PackSchemeConfigEntity();
        entity.setId(dy.getLong("id"));
        entity.setNumber(dy.getString("number"));
        entity.setName(dy.getString("name"));
        entity.setDimension(dy.getString("dimension"));
        entity.setPackPurpose(dy.getString("packpurpose"));
        entity.setPackType(dy.getString("packtype"));
        entity.setSignMethod(dy.getString("signmethod"));
        entity.setPackByBsType(dy.getBoolean("ispackbybstype"));
        entity.setBusinessType(dy.getDynamicObject("businesstype"));
        entity.setGenByPiece(dy.getString("genbypiece"));
        entity.setIsDestroyed(dy.getBoolean("isdestroyed"));
        return entity;
    }

}
