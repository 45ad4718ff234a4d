package jp.ac.tordedor.ec;

import java.util.Set;

/**
 * 自身と子ノードを提供して、さまざまな処理が行えるインターフェイス. 
 * 木構造を形成する.

 */
public interface TreeNode {

	/**
	 * 現在親があればTRUE
	 * @return
	 */
	public boolean hasParent();

	/**
	 * 子を持っていればTRUE
	 * @return
	 */
	public boolean hasChildNodes();

	/**
	 * 親のコンテナを取得.
	 * @return
	 */
	public TreeNode getParent();

	/**
	 * 子ノードを取得.
	 * @return
	 */
	public Set<TreeNode> getChildNodes();

	/**
	 * 親を指定.
	 * @param node
	 */
	public void setParent(TreeNode node);

	/**
	 * 子ノードを追加.
	 * @param node
	 */
	public void addChild(TreeNode node);

	/**
	 * 子を削除.
	 * @param node
	 * @return
	 */
	public boolean removeChild(TreeNode node);

	/**
	 * ノードの完全修飾名を取得.
	 * @return
	 */
	public String getFullyQualifiedName();

	/**
	 * 子ノードとしてノードを含むかを返す.
	 * @param node
	 */
	public boolean include(TreeNode node);

	/**
	 * 現在のノードの名前を取得.
	 * @return
	 */
	public String getName();

	/**
	 * 名前をセットする.
	 * @param name
	 */
	public void setName(String name);
}
