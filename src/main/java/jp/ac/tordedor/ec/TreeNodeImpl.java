/*
 * Implements a tree node whose identity is its dot-joined path of names from the root. Parent and
 * child links are independent: addChild does not set the child's parent, and setParent does not
 * register a child, so callers must set both.
 */
package jp.ac.tordedor.ec;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class TreeNodeImpl implements TreeNode{
	private List<TreeNode> children = new Vector<TreeNode>();
	private TreeNode parent;
	private String name;

	public TreeNodeImpl(){
		
	}
	
	public TreeNodeImpl(TreeNode parent){
		this();
		setParent(parent);
	}
	
	@Override
	public void addChild(TreeNode node) {
		children.add(node);
	}

	
	@Override
	public Set<TreeNode> getChildNodes() {
		Set set = null;
		if (children.isEmpty()) {
			set = new HashSet<TreeNode>();
		} else {
			// Returns a fresh copy; children with the same fully qualified name collapse into one
			// entry.
			set = new HashSet<TreeNode>(children);
		}
		return set;
	}

	@Override
	public String getFullyQualifiedName() {
		String fqfn = "";
		if(hasParent()){
			// Built recursively: a node b under a, under root r, yields r.a.b.
			fqfn = fqfn+getParent().getFullyQualifiedName()+".";
		}
		fqfn = fqfn+getName();
		return fqfn;
	}

	@Override
	public boolean hasChildNodes() {
		return !children.isEmpty();
	}

	@Override
	public boolean hasParent() {
		return (parent != null);
	}

	

	@Override
	public boolean removeChild(TreeNode node) {
		boolean removed = false;
		// Removes the first child whose path equals that of the given node.
		if(children.contains(node)){
			children.remove(node); 
			removed = true;
		}
		return removed;
	}

	@Override
	public TreeNode getParent() {
		return parent;
	}

	@Override
	public void setParent(TreeNode node) {
		parent = node;
	}

	@Override
	public String getName() {
		return name;
	}

	/* (非 Javadoc)
	 * @see jp.ac.tordedor.ec.TreeNode#setName(java.lang.String)
	 */
	public void setName(String name) {
		this.name = name;
		
	}
	
	/* (非 Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (getFullyQualifiedName() == null)
			return super.equals(obj);
		
		if (obj instanceof TreeNode) {
			TreeNode node = (TreeNode) obj;
			boolean same_name = node.getFullyQualifiedName().equals(
					getFullyQualifiedName());
			return same_name;
		} else {
			return false;
		}
	}

	/**
	 * Agrees with equals: nodes of the same fully qualified name hash alike.
	 */
	public int hashCode() {
		return getFullyQualifiedName().hashCode();
	}

	@Override
	public boolean include(TreeNode node) {
		// This is a substring test, not a prefix check: a node named a yields true for a.b but
		// also for ba.
		if(node.getFullyQualifiedName().indexOf(getFullyQualifiedName()) != -1){
			return true;
		}else{
			return false;
		}
	}
	
	
}
