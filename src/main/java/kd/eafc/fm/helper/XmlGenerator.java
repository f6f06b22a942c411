/*
 * Renders a node tree as XML text that holds FreeMarker directives. generateXmlTemplate writes the
 * XML declaration and starts the recursion at depth 0. generateNode wraps list nodes in an
 * existence check and a loop, then hands each node to generateNodeContent. That method writes the
 * tag, the raw attributes, the value and the children, and calls generateNode again one level
 * deeper for each child.
 */
package kd.eafc.fm.helper;

import kd.eafc.fm.model.TreeNode;

public class XmlGenerator {
    public static String generateXmlTemplate(TreeNode root) {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        generateNode(xml, root, 0, "");
        return xml.toString();
    }

    private static void generateNode(StringBuilder xml, TreeNode node, int indentLevel, String varPrefix) {
        String indent = getIndent(indentLevel);
        // For a list node with the expression "orders as o", split[0] is "orders". The output is
        // <#if orders??> and <#list orders as o>, so the element repeats per item and is skipped
        // when the collection is absent. An expression without " as " leaves split[0] as the whole
        // string.
        if(node.isList()){
            String valueExpression = node.getValueExpression();
            String[] split = valueExpression.split(" as ");
            xml.append(indent).append("<#if ").append(split[0]).append("??>\n");
            xml.append(indent).append("<#list ").append(valueExpression).append(">\n");
            generateNodeContent(xml,node,indentLevel,"");
            xml.append(indent).append("</#list>\n");
            xml.append(indent).append("</#if>\n");
        }else{
            generateNodeContent(xml,node,indentLevel,varPrefix);
        }
    }

    private static void generateNodeContent(StringBuilder xml, TreeNode node, int indentLevel, String varPrefix){
        String indent = getIndent(indentLevel);
        String tagName = node.getName();
        xml.append(indent).append("<").append(tagName);
        // 属性表达式（简化处理）
        if (node.getAttributes() != null && !node.getAttributes().isEmpty()) {
            xml.append(" ").append(node.getAttributes());
        }
        String valueExpr = node.getValueExpression();
        // The tag self-closes only when there is neither a value nor a child. A list node with a
        // non-empty expression therefore gets an opening and a closing tag even when it has no
        // children.
        if ((valueExpr == null || valueExpr.isEmpty()) && node.getChildren().isEmpty()) {
            xml.append("/>\n");
        } else {
            xml.append(">");
            // 值表达式（仅当存在且非空时输出）
            if (!node.isList() && valueExpr != null && !valueExpr.isEmpty()) {
                xml.append(valueExpr);
            }

            // 处理子节点（包括集合元素和普通闭合节点）
            if (!node.getChildren().isEmpty()) {
                xml.append("\n");
                for (TreeNode child : node.getChildren()) {
                    generateNode(xml, child, indentLevel + 1, varPrefix);
                }
                xml.append(indent);
            }
            // One closing tag, after the value and the children.
            xml.append("</").append(tagName).append(">\n");
        }
    }

    /**
     * Two spaces per level; for example, level 3 gives six spaces.
     */
    private static String getIndent(int level) {
        StringBuilder indent = new StringBuilder();
        for (int i = 0; i < level; i++) {
            indent.append("  ");
        }
        return indent.toString();
    }

}
