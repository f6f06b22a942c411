/*
 * Links a flat node list into a tree. One pass indexes every node by id and a second attaches each
 * node to its parent, so a child may come before its parent in the list.
 */
package kd.eafc.fm.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.eafc.fm.model.TreeNode;

public class BuildTreeNodeHelper {

    public static TreeNode buildTree(List<TreeNode> nodeList) {
        Map<String, TreeNode> nodeMap = new HashMap<>(16);
        TreeNode root = null;
        for (TreeNode node : nodeList
        ) {
            nodeMap.put(node.getId(), node);
        }
        for (TreeNode node :nodeList
        ) {
            String parentId = node.getParentId();
            // A null or "0" parent id marks a root; if several nodes qualify, the last one is
            // returned.
            if (parentId == null || "0".equals(parentId)) {
                root = node;
            } else {
                TreeNode parentNode = nodeMap.get(parentId);
                if (parentNode != null) {
                    parentNode.addChild(node);
                }
            }
        }
        return root;
    }
}
