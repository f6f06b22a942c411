/*
 * Represents one node of a tree that links downward by object references in a children list and
 * upward only by the parent's id string. Besides identity, each node carries descriptors set after
 * construction through setters: a value expression, node type, naming method and logic, template,
 * file extension, associated type, and two boolean switches. A tree is assembled by creating nodes
 * with their parent's id and then calling addChild on the parent.
 */
package kd.eafc.fm.model;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private String name;
    /**取值表达式*/
    private String valueExpression;
    //节点id
    private String id;
    private String attributes;
    private List<TreeNode> children;
    private String parentId;
    /**是否可多选*/
    private boolean isList;
    /**节点路径中的节点类型*/
    private String type;
    /**目录取值逻辑*/
    private String namingMethod;
    /**文件模板*/
    private String tpl;
    /**文件后缀(叶子节点专属)*/
    private String extension;
    /**目录取值逻辑(叶子节点专属)*/
    private String namingLogic;
    private String associatedBsType;
    /**是否写元数据*/
    private boolean isWriteMetadata;

    /**
     * Starts with an empty mutable ArrayList so addChild works at once; attributes is null and
     * both booleans are false. name and parentId have no setters, so they are fixed here.
     */
    public TreeNode(String parentId,String id, String name){
        this.name = name;
        this.id = id;
        this.attributes = null;
        this.children = new ArrayList<>();
        this.parentId = parentId;
    }
    public String getName(){
        return this.name;
    }
    public String getId(){
        return id;
    }
    /**
     * Changes only this node's id; children keep the old value as their parentId, so the upward
     * links would no longer match.
     */
    public void setId(String id) {
        this.id = id;
    }
    /**
     * Appends without setting the child's parentId or checking for duplicates, so the same node
     * can be added twice.
     */
    public void addChild(TreeNode child){
        this.children.add(child);
    }
    /**
     * Returns the internal list itself, so a caller adding or removing through it changes this
     * node's children directly.
     */
    public List<TreeNode> getChildren(){
        return this.children;
    }
    public String getParentId() {
        return parentId;
    }
    /**
     * Accessor pair for the isList field is named isList and setList; the value is false until
     * setList is called.
     */
    public boolean isList() {
        return isList;
    }
    public void setList(boolean list) {
        isList = list;
    }
    public String getValueExpression() {
        return valueExpression;
    }
    public void setValueExpression(String valueExpression) {
        this.valueExpression = valueExpression;
    }
    public void setAttributes(String attributes) {
        this.attributes = attributes;
    }

    public String getAttributes() {
        return this.attributes;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public String getTpl() {
        return tpl;
    }
    public void setTpl(String tpl) {
        this.tpl = tpl;
    }
    public String getNamingMethod() {
        return namingMethod;
    }
    public void setNamingMethod(String namingMethod) {
        this.namingMethod = namingMethod;
    }
    public String getExtension() {
        return extension;
    }
    public void setExtension(String extension) {
        this.extension = extension;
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

    /**
     * False by default; only setWriteMetadata changes it.
     */
    public boolean isWriteMetadata() {
        return isWriteMetadata;
    }

    public void setWriteMetadata(boolean writeMetadata) {
        isWriteMetadata = writeMetadata;
    }
}
