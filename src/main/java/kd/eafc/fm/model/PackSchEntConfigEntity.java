/*
 * Holds one entry of a packing scheme's element configuration: its own id, the entry ids that link
 * it to a parent element, the referenced sign object and how its value is taken. toEntity is the
 * only logic and copies fields from a record. It leaves elementType, signId and mapping unset, so
 * these must be filled through their setters when needed.
 */
package kd.eafc.fm.model;

import kd.bos.dataentity.entity.DynamicObject;

public class PackSchEntConfigEntity {

    private Long id;
    //父要素分录标识
    private Long parentEntryId;
    //本要素分录标识
    private Long packEntryId;
    //要素类型
    private String elementType;
    //要素元数据标识
    private DynamicObject sign;
    //要素标识对象
    private String signId;
    //要素业务类型
    private String signType;
    //要素名称
    private String signName;
    //是否信息包属性
    private boolean isPack;
    //映射字段
    private String mapping;
    //是否是列表属性
    private boolean isList;
    //取值逻辑
    private String valTakingLogic;
    //属性
    private String attributes;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParentEntryId() {
        return parentEntryId;
    }

    public void setParentEntryId(Long parentEntryId) {
        this.parentEntryId = parentEntryId;
    }

    public Long getPackEntryId() {
        return packEntryId;
    }

    public void setPackEntryId(Long packEntryId) {
        this.packEntryId = packEntryId;
    }

    public String getElementType() {
        return elementType;
    }

    public void setElementType(String elementType) {
        this.elementType = elementType;
    }

    public DynamicObject getSign() {
        return sign;
    }

    public void setSign(DynamicObject sign) {
        this.sign = sign;
    }

    public String getSignId() {
        return signId;
    }

    public void setSignId(String signId) {
        this.signId = signId;
    }

    public String getSignType() {
        return signType;
    }

    public void setSignType(String signType) {
        this.signType = signType;
    }

    public String getSignName() {
        return signName;
    }

    public void setSignName(String signName) {
        this.signName = signName;
    }

    public boolean isPack() {
        return isPack;
    }

    public void setPack(boolean pack) {
        isPack = pack;
    }

    public String getMapping() {
        return mapping;
    }

    public void setMapping(String mapping) {
        this.mapping = mapping;
    }

    public boolean isList() {
        return isList;
    }

    public void setList(boolean list) {
        isList = list;
    }

    public String getValTakingLogic() {
        return valTakingLogic;
    }

    public void setValTakingLogic(String valTakingLogic) {
        this.valTakingLogic = valTakingLogic;
    }

    public String getAttributes() {
        return attributes;
    }

    public void setAttributes(String attributes) {
        this.attributes = attributes;
    }

    /**
     * Builds the entity from one configuration record. attributes is read through the sign
     * reference with the path "sign.attributes", so it comes from the referenced object and not
     * from a column of the entry itself.
     */
    public static PackSchEntConfigEntity toEntity(DynamicObject dy) {
        PackSchEntConfigEntity entity = new PackSchEntConfigEntity();
        entity.setId(dy.getLong("id"));
        entity.setParentEntryId(dy.getLong("parententryid"));
        entity.setPackEntryId(dy.getLong("packentryid"));
        entity.setSign(dy.getDynamicObject("sign"));
        entity.setAttributes(dy.getString("sign.attributes"));
        // signName prefers mapping, which is used when it is non-null and not empty; otherwise
        // signname is taken. For example, mapping "amt" gives signName "amt", and an empty mapping
        // gives the signname value. A mapping made only of whitespace still counts as present. The
        // mapping field itself is not set here.
        entity.setSignName(dy.getString("mapping") != null && !dy.getString("mapping").equals("")
                ? dy.getString("mapping") : dy.getString("signname"));
        entity.setSignType(dy.getString("signtype"));
        entity.setValTakingLogic(dy.getString("valtakinglogic"));
        entity.setList(dy.getBoolean("islist"));
        entity.setPack(dy.getBoolean("ispack"));
        return entity;
    }
}
